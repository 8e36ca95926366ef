package app.storage.compat;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileOrUriWriter extends OutputStreamWriter {
  public FileOrUriWriter(final CompatFile file, final boolean append) throws FileNotFoundException {
    super(openStream(file, append));
  }

  /**
   * Uses the plain file when it is writable, otherwise its document URI; without a URI the plain
   * file is opened anyway, so a new file is created and a denied one throws FileNotFoundException.
   */
  private static OutputStream openStream(final CompatFile file, final boolean append) throws FileNotFoundException {
    OutputStream outputStream = null;
    if (file.file.canWrite()) {
      outputStream = new FileOutputStream(file.file, append);
    } else {
      final Uri documentUri = file.getDocumentUri();
      if (documentUri != null) {
        // "wa" appends to the document and "w" truncates it.
        outputStream = CompatFile.appContext.getContentResolver().openOutputStream(documentUri, append ? "wa" : "w");
      } else {
        outputStream = new FileOutputStream(file.file, append);
      }
    }
    return outputStream;
  }
}
