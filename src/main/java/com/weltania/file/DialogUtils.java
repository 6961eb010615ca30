/*
 * One static helper that stops any Dialog from being cancelled by a touch outside its window.
 */
package com.weltania.file;

import android.app.Dialog;

public class DialogUtils {

  /**
   * Keeps the dialog up when the user touches outside it: only its buttons close it.
   */
  public static void setup(Dialog dialog) {
    dialog.setCanceledOnTouchOutside(false);
  }
}
