/*
 * Reads a whole file into a String and writes a String over a file, signalling failure with null
 * or false while printing caught exceptions. readString first settles whether the file exists,
 * then reads it fully into memory and decodes it; writeString makes sure the file, and if needed
 * its parent directories, exist before overwriting it.
 */
package app.storage.compat;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class FileUtils2 {
  private static final String line_separator = System.getProperty("line.separator");
  /**
   * Shared by every read as both the stream's buffer size and the chunk size, 512 KiB; being
   * public and mutable, a change affects all later reads.
   */
  public static int bufferSize = 1024 * 512;

  public static String readString(File file) {
    boolean exists = false;
    if (file != null) {
      if (file.exists()) {
        exists = true;
      } else {
        String absolutePath = file.getAbsolutePath();
        // When file does not exist as given, its absolute path is tried as a plain path and, from
        // API 29, as a URI opened read-only through the resolver from z(); a descriptor that opens
        // counts as existing and is closed at once.
        File pathFile = g.a.h.a.a.L(absolutePath) ? null : new File(absolutePath);
        if (pathFile != null) {
          if (pathFile.exists()) {
            exists = true;
          } else if (Build.VERSION.SDK_INT >= 29) {
            // the path may also be a content URI that can only be opened through the resolver
            try {
              AssetFileDescriptor descriptor = g.a.h.a.a.z().getContentResolver().openAssetFileDescriptor(Uri.parse(absolutePath), "r");
              if (descriptor != null) {
                exists = true;
                try {
                  descriptor.close();
                } catch (IOException e) {
                }
              }
            } catch (FileNotFoundException e) {
            }
          }
        }
      }
    }
    byte[] bytes = null;
    if (exists) {
      InputStream in = null;
      ByteArrayOutputStream out = null;
      try {
        in = new BufferedInputStream(new FileInputStream(file), bufferSize);
        out = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = in.read(buffer, 0, bufferSize)) != -1) {
          out.write(buffer, 0, len);
        }
        bytes = out.toByteArray();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    if (bytes != null) {
      // When L accepts the null charset name, the bytes decode with the platform default charset;
      // an UnsupportedEncodingException gives "".
      if (g.a.h.a.a.L((String) null)) {
        return new String(bytes);
      }
      try {
        return new String(bytes, (String) null);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        return "";
      }
    }
    return null;
  }

  public static boolean writeString(File file, String opString) {
    if (file != null && opString != null) {
      boolean createFile = false;
      // An existing path qualifies only as a regular file; a missing one needs a parent that is or
      // becomes a directory and createNewFile succeeding, so a bare name with no parent fails.
      if (file.exists()) {
        if (file.isFile()) {
          createFile = true;
        }
      } else {
        File parentFile = file.getParentFile();
        if (parentFile != null) {
          boolean mkDir = false;
          if (parentFile.exists()) {
            if (parentFile.isDirectory()) {
              mkDir = true;
            }
          } else {
            mkDir = parentFile.mkdirs();
          }
          if (mkDir) {
            try {
              createFile = file.createNewFile();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
      if (!createFile) {
        String message = "create file <" + file + "> failed.";
        return false;
      }
      BufferedWriter writer = null;
      try {
        // FileWriter with append false truncates the file and encodes with the platform default
        // charset; true is returned only after the whole string is written.
        writer = new BufferedWriter(new FileWriter(file, false));
        writer.write(opString);
        return true;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (writer != null) {
          try {
            writer.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return false;
  }
}
