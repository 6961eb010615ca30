/*
 * Produces thumbnail descriptors from opened files: an image is handed back as its own whole file,
 * while an APK's icon is rendered into a temporary PNG that is returned open.
 */
package com.weltania.file;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnails {

  /**
   * An image serves as its own thumbnail.
   */
  public static AssetFileDescriptor loadImageThumbnail(ParcelFileDescriptor pfd) {
    return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  /**
   * The APK's icon as a PNG, or null when the APK can't be read.
   */
  public static AssetFileDescriptor loadApkThumbnail(Context context, ParcelFileDescriptor pfd) {
    // Closes the passed descriptor on every path, so the caller must not use it afterwards.
    try (ParcelFileDescriptor apk = pfd) {
      // getPackageArchiveInfo needs a path, so the open file is reached through its /proc/self/fd
      // link.
      String path = "/proc/self/fd/" + apk.getFd();
      PackageManager pm = context.getPackageManager();
      PackageInfo info = pm.getPackageArchiveInfo(path, 0);
      if (info == null) {
        return null;
      }
      ApplicationInfo app = info.applicationInfo;
      app.sourceDir = path;
      app.publicSourceDir = path;
      Drawable icon = app.loadIcon(pm);
      // The intrinsic sizes are -1 for a drawable without one, so each side is raised to at least
      // one pixel.
      Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
          Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
      icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
      icon.draw(new Canvas(bitmap));
      File png = File.createTempFile("icon", ".png", context.getCacheDir());
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      ParcelFileDescriptor result = ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
      // Unlinking after the open keeps the data readable through the descriptor and leaves nothing
      // in the cache folder.
      png.delete();
      return new AssetFileDescriptor(result, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    } catch (IOException e) {
      return null;
    }
  }
}
