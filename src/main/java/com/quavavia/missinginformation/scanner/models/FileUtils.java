/*
 * Gives later file-based code a path for a gallery pick: the file behind a file: Uri as it is, or
 * otherwise a byte copy of the content in the cache dir.
 */
package com.quavavia.missinginformation.scanner.models;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers for images picked from the gallery. */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A readable file path for the picked image: the file itself for a file: Uri, else a copy of
     * the content (EXIF included) in the app's cache dir, replaced on each pick; null when the
     * picked item cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).canRead() ? uri.getPath() : null;
        }
        // A fixed name, so each pick overwrites the last copy and the cache never holds more than
        // one.
        File copy = new File(context.getCacheDir(), "picked_image");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; each pass writes only the bytes read, at most
            // 8192, and try-with-resources closes both streams.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        return copy.getPath();
    }
}
