/*
 * Converts between Android URIs and file system paths. getPath2 maps external-storage, downloads
 * and media document URIs, other content URIs and file URIs to a path, querying providers through
 * getDataColumn, and returns null when it cannot resolve one. getDocumentUri goes the other way,
 * building an external-storage document or tree URI for a file under the primary storage directory
 * or the SD card found by StorageUtils.
 */
package app.net;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import app.device.StorageUtils;

public class UriUtils {
  public static final int defaultFlag = 0;
  private static final String line_separator = System.getProperty("line.separator");

  /**
   * Resolves a document, content or file URI to a file system path.
   */
  public static String getPath2(final Context context, final Uri uri) {
    if (context != null && uri != null) {
      // isDocumentUri does not accept tree URIs, so the first "tree" is swapped for "document";
      // for example .../tree/primary%3AMusic becomes .../document/primary%3AMusic.
      final Uri fixUri = DocumentsContract.isTreeUri(uri) ? Uri.parse(uri.toString().replaceFirst("tree", "document")) : uri;

      if (DocumentsContract.isDocumentUri(context, fixUri)) {
        if ("com.android.externalstorage.documents".equals(fixUri.getAuthority())) {
          final String docId = DocumentsContract.getDocumentId(fixUri);
          // A document id such as "primary:Music/a.mp3" gives type "primary" and the path <primary
          // dir>/Music/a.mp3; limit -1 keeps an empty part, so "primary:" yields the root followed
          // by '/'.
          final String[] split = docId.split(":", -1);
          final String type = split[0];

          if ("primary".equalsIgnoreCase(type)) {
            final File primaryStorageDir = StorageUtils.getPrimaryStorageDir(context);
            return primaryStorageDir.getAbsolutePath() + "/" + split[1];
          } else {
            // A non-primary volume matches only when the card's directory name equals the volume
            // id, ignoring case. In that case the path under the card's root is returned.
            final File sdCard = StorageUtils.findExternalSdCard(context);
            if (sdCard != null) {
              final String sdName = sdCard.getName();
              if (sdName.equalsIgnoreCase(type)) {
                return sdCard.getAbsolutePath() + "/" + split[1];
              }
            }
          }
        } else if ("com.android.providers.downloads.documents".equals(fixUri.getAuthority())) {
          final String docId = DocumentsContract.getDocumentId(fixUri);
          final String[] split = docId.split(":");
          // An id without ':' is the download's own id, looked up in the downloads table.
          if (split.length == 1) {
            return getDataColumn(context, Uri.withAppendedPath(Uri.parse("content://downloads/public_downloads"), docId), null, null);
          }
          // Otherwise the part after ':' is taken as an _id in the external Files table, whatever
          // the prefix; for example "x:15" looks up _id 15.
          return getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{split[1]});
        } else if ("com.android.providers.media.documents".equals(fixUri.getAuthority())) {
          final String docId = DocumentsContract.getDocumentId(fixUri);
          final String[] split = docId.split(":");
          // An id like "image:42" selects the images table and row _id 42; a type outside these
          // four leaves contentUri null for the query.
          final String type = split[0];

          Uri contentUri = null;
          if ("image".equals(type)) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          } else if ("video".equals(type)) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
          } else if ("audio".equals(type)) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
          } else if ("".equals(type)) {
            contentUri = MediaStore.Files.getContentUri("external");
          }
          return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
        }
      } else if ("content".equalsIgnoreCase(fixUri.getScheme())) {
        if ("com.google.android.apps.photos.content".equals(fixUri.getAuthority())) {
          // For this authority the last path segment is returned as the path, with no provider
          // query.
          return fixUri.getLastPathSegment();
        }
        return getDataColumn(context, fixUri, null, null);
      } else if ("file".equalsIgnoreCase(fixUri.getScheme())) {
        return fixUri.getPath();
      }
    }
    return null;
  }

  /**
   * Queries the single DATA column and returns its value from the first row; a null cursor, no
   * rows or any exception during the query gives null, and the cursor is closed in every case.
   */
  public static String getDataColumn(final Context context, final Uri fixUri, final String selection, final String[] selectionArgs) {
    final String column = MediaStore.Images.Media.DATA;
    final String[] projection = {column};
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(fixUri, projection, selection, selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {
        final int index = cursor.getColumnIndexOrThrow(column);
        return cursor.getString(index);
      }
    } catch (Exception e) {
      final String message = "Failed query: " + e;
    } finally {
      if (cursor != null) {
        final Closeable closeable = cursor;
        try {
          closeable.close();
        } catch (IOException e) {
        }
      }
    }
    return null;
  }

  public static Uri getDocumentUri(final Context context, final File folder) {
    if (folder == null) return null;

    // A path that is not an existing file, including a directory or a missing path, gets a tree
    // URI.
    final Uri.Builder builder = new Uri.Builder().scheme("content").authority("com.android.externalstorage.documents").appendPath(folder.isFile() ? "document" : "tree");

    String relativePath = null;
    final String fullPath = folder.getAbsolutePath();

    final String defaultStoragePath = StorageUtils.getPrimaryStorageDir(context).getPath();
    if (fullPath.startsWith(defaultStoragePath)) {
      // Example: with primary storage at /storage/emulated/0, /storage/emulated/0/Music/a becomes
      // "primary:Music/a", appended as one encoded path segment.
      relativePath = fullPath.replace(defaultStoragePath + "/", "primary:");
      // The root itself has no separator after it to replace.
      if (fullPath.equals(defaultStoragePath)) relativePath = "primary:";
    } else {
      final File sdCard = StorageUtils.findExternalSdCard(context);
      if (sdCard == null) return null;
      final String sdPath = sdCard.getPath();
      if (fullPath.startsWith(sdPath)) {
        // On the card, the directory name serves as the volume id: /storage/1234-5678/DCIM becomes
        // "1234-5678:DCIM"; a path on neither volume gives null.
        relativePath = fullPath.replace(sdPath + "/", sdCard.getName() + ":");
      } else {
        return null;
      }
    }

    builder.appendPath(relativePath);
    return builder.build();
  }
}
