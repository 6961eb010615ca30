/*
 * Writes printf-style formatted messages to standard output; leveled messages get the level name
 * as a prefix and a trailing newline.
 */
package com.weltania.file;

public class Logger {

  public static void info(final String data, Object... args) {
    Logger.log(Level.Info, data, args);
  }

  public static void err(final String data, Object... args) {
    Logger.log(Level.Err, data, args);
  }

  public static void log(final Logger.Level level, final String data, Object... args) {
    print(level.name() + ": " + data + "\n", args);
  }

  public static void print(final String data, Object... args) {
    String str = data;
    // Only an explicitly null array skips formatting; omitted arguments still pass through
    // String.format.
    if (args != null) {
      str = String.format(data, args);
    }

    System.out.print(str);
  }

  public enum Level {
    Err,
    Info
  }
}
