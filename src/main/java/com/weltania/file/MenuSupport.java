package com.weltania.file;

public final class MenuSupport {
  public interface MenuBuilder {}
}
