/*
 * The screen side that DialogPresenter drives and registers itself with.
 */
package com.weltania.file;

public interface DialogView {
  void showProgress(boolean show);
  void showMessage(String content);
  void setPresenter(Presenter presenter);
}
