/*
 * Reads a CompatFile's whole content as text. It opens the file directly when it was readable at
 * construction, or else through its document URI. readFileText first checks existence with
 * isFileExists, then reads in bufferSize chunks into memory, and finally decodes with
 * bytyArrayToString. A null result means the file was not found, could not be opened, or failed
 * mid-read.
 */
package app.storage.compat;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class FileUtils {

    /**
     * Used both as the BufferedInputStream size and as the chunk array length: 512 * 1024 = 524288
     * bytes. It is not final, so changing it affects later reads.
     */
    public static int bufferSize;

    static {
        System.getProperty("line.separator");
        bufferSize = 512 * 1024;
    }

    public static String readFileText(CompatFile file, String encoding) {
        if (!isFileExists(file)) {
            return null;
        }

        byte[] buffer = null;

        try {
            InputStream fis = null;
            boolean canReadDirectly = file.canReadDirectly;
            if (canReadDirectly) {
                fis = new FileInputStream(file.file);
            } else {
                // getDocumentUri returns a URI only for a writable document.
                Uri uri = file.getDocumentUri();
                if (uri != null) {
                    ContentResolver cr = CompatFile.appContext.getContentResolver();
                    fis = cr.openInputStream(uri);
                }
            }
            InputStream bis = new BufferedInputStream(fis, bufferSize);
            ByteArrayOutputStream bos = null;
            bos = new ByteArrayOutputStream();
            byte[] bufferByte = new byte[bufferSize];

            try {

                int readLen;
                // The whole file is held in memory. A read error is caught and leaves buffer null.
                while ((readLen = bis.read(bufferByte, 0, bufferSize)) != -1) {
                    bos.write(bufferByte, 0, readLen);
                }
                buffer = bos.toByteArray();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return buffer == null ? null : bytyArrayToString(buffer, encoding);
    }

    // Checks the file directly, then by path, then as a content URI on Android 10 and later
    private static boolean isFileExists(CompatFile file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return true;
        }
        String path = file.getAbsolutePath();
        // Probes the path again as a fresh CompatFile, unless g.a.h.a.a.L(path) holds, in which
        // case the method returns false.
        File pathFile = g.a.h.a.a.L(path) ? null : new CompatFile(path);
        if (pathFile == null) {
            return false;
        }
        if (pathFile.exists()) {
            return true;
        }
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        AssetFileDescriptor descriptor;
        try {
            // The path string itself is treated as a URI. The check passes only if opening it for
            // reading succeeds, and the descriptor is then closed.
            Uri uri = Uri.parse(path);
            descriptor = g.a.h.a.a.z().getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor == null) {
                return false;
            }
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            descriptor.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * When g.a.h.a.a.L(encoding) holds, the platform default charset is used. An unsupported
     * encoding name yields an empty string, not null.
     */
    private static String bytyArrayToString(byte[] data, String encoding) {
        if (g.a.h.a.a.L(encoding)) {
            return new String(data);
        } else {
            try {
                return new String(data, encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
