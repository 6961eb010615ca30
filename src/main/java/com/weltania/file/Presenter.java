/*
 * The calls a DialogView makes on its presenter, as DialogPresenter implements them.
 */
package com.weltania.file;

public interface Presenter {
  void destroy();
  void startDaemon();
}
