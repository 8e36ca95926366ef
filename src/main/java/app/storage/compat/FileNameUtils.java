/*
 * Returns a file's name with its last extension removed, or "" for a null file or a path L
 * accepts.
 */
package app.storage.compat;

import java.io.File;

public final class FileNameUtils {
  public static final int defaultFlag = 0;
  private static final String line_separator = System.getProperty("line.separator");

  public static String getFileNameWithoutExtension(File file) {
    if (file == null) {
      return "";
    }
    String filePath = file.getPath();
    if (g.a.h.a.a.L(filePath)) {
      return "";
    }
    // Examples: "/a/b.txt" gives "b", "/a.d/c" gives "c" because the dot lies before the last
    // separator, and "b.txt" without a separator gives "b".
    int extPos = filePath.lastIndexOf('.');
    int filePos = filePath.lastIndexOf(File.separator);
    if (filePos == -1) {
      return extPos == -1 ? filePath : filePath.substring(0, extPos);
    }
    if (extPos == -1 || filePos > extPos) {
      return filePath.substring(filePos + 1);
    }
    return filePath.substring(filePos + 1, extPos);
  }
}
