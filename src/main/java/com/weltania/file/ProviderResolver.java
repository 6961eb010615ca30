/*
 * Finds whichever activity views a document root and returns a bare explicit intent for it,
 * carrying neither data nor type.
 */
package com.weltania.file;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.DocumentsContract;

public class ProviderResolver {

  /**
   * An intent aimed at the system file manager, the activity that views document roots, or null
   * when there is none.
   */
  public static Intent resolve(PackageManager pm) {
    Intent view = new Intent(Intent.ACTION_VIEW).setType(DocumentsContract.Root.MIME_TYPE_ITEM);
    // Null here means no activity has a filter for this action and type.
    ResolveInfo info = pm.resolveActivity(view, 0);
    if (info == null) {
      return null;
    }
    ActivityInfo activity = info.activityInfo;
    return new Intent(Intent.ACTION_VIEW).setClassName(activity.packageName, activity.name);
  }
}
