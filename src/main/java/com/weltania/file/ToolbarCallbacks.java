/*
 * Declares toolbar operations an implementer supplies: filling a menu, querying and toggling the
 * overflow menu, closing popups, collapsing, and setting the window callback and title.
 */
package com.weltania.file;

import android.view.Menu;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

public interface ToolbarCallbacks {
  void populateMenu(Menu menu, MenuBuilder builder);
  boolean isOverflowMenuShowing();
  boolean hasExpandedActionView();
  boolean canShowOverflow();
  boolean showOverflow();
  boolean hideOverflow();
  void dismissPopups();
  void collapseMenu();
  void setMenuMode(int mode);
  void setWindowCallback(Window.Callback cb);
  void setWindowTitle(CharSequence title);
}
