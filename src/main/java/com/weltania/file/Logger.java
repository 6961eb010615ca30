package com.weltania.file;

public class Logger {

  public static void info(final String data, Object... pams) {
    Logger.log(Level.Info, data, pams);
  }

  public static void err(final String data, Object... pams) {
    Logger.log(Level.Err, data, pams);
  }

  public static void log(final Logger.Level level, final String data, Object... pams) {
    print(level.name() + ": " + data + "\n", pams);
  }

  public static void print(final String data, Object... pams) {
    String str = data;
    // Varargs arrive as an empty array rather than null, so the text is still formatted; a bare
    // '%' throws even with no arguments.
    if (pams != null) {
      str = String.format(data, pams);
    }

    System.out.print(str);
  }

  public enum Level {
    Err,
    Info
  }
}
