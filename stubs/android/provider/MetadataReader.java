/*
 * Stand-in for android.provider.MetadataReader, a hidden platform class that the SDK 35 jar that this
 * build compiles and tests against lacks. It reads EXIF with the platform's ExifInterface.
 */
package android.provider;

import android.media.ExifInterface;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

public final class MetadataReader {

  private static final String[] DEFAULT_TAGS = {
      ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_DATETIME,
      ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION,
      ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_FOCAL_LENGTH,
      ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE,
  };

  public static boolean isSupportedMimeType(String mimeType) {
    return mimeType != null && ExifInterface.isSupportedMimeType(mimeType);
  }

  /**
   * Puts the stream's EXIF tags (the given ones, or the common ones when null) that it has into
   * metadata, as a bundle under METADATA_EXIF, and names that type under METADATA_TYPES.
   */
  public static void getMetadata(Bundle metadata, InputStream stream, String mimeType, String[] tags)
      throws IOException {
    ExifInterface exif = new ExifInterface(stream);
    Bundle values = new Bundle();
    for (String tag : tags != null ? tags : DEFAULT_TAGS) {
      String value = exif.getAttribute(tag);
      if (value != null) {
        values.putString(tag, value);
      }
    }
    metadata.putBundle(DocumentsContract.METADATA_EXIF, values);
    metadata.putStringArray(DocumentsContract.METADATA_TYPES, new String[] {DocumentsContract.METADATA_EXIF});
  }
}
