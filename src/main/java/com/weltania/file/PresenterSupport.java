package com.weltania.file;

public final class PresenterSupport {
  public interface MenuPresenter {}
}
