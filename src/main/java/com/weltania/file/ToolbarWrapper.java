/*
 * Declares a contract for a toolbar-like component covering menu setup, overflow handling,
 * embedded tabs, hierarchy save and restore, title, icon, display options and visibility
 * animation. It shares most ToolbarCallbacks signatures but does not extend that interface, so a
 * class must implement both to serve as either.
 */
package com.weltania.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.ScrollingTabContainerView;

public interface ToolbarWrapper {
  void populateMenu(Menu menu, MenuBuilder builder);
  boolean isOverflowMenuShowing();
  boolean hasExpandedActionView();
  boolean canShowOverflow();
  void initializeMenu(MenuBuilder m, MenuPresenter p);
  void restoreHierarchy();
  void setTabContainer(ScrollingTabContainerView view);
  boolean hasEmbeddedTabs();
  void saveHierarchy();
  void collapseActionView();
  void setCollapsible(boolean b);
  boolean showOverflow();
  ViewGroup getViewGroup();
  void setEmbeddedTabs(boolean b);
  void setProgress(int progress);
  boolean hideOverflow();
  Context getContext();
  CharSequence getTitle();
  int getDisplayOptions();
  void dismissPopups();
  int getPurchaseStatus();
  void animateToVisible();
  Menu getMenu();
  void setMenuMode(int mode);
  /**
   * The icon can be given either as a resource id or as a ready drawable.
   */
  void setIcon(int resId);
  void setIcon(Drawable icon);
  void setWindowCallback(Window.Callback cb);
  void setWindowTitle(CharSequence title);
  MenuItemData animateToHidden(int visibility, long duration);
  void setVisibility(int visibility);
}
