package com.quavavia.missinginformation.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageCompressor {

    /**
     * Cuts from the last dot on. "photo.tar.jpg" gives "photo.tar", "photo" stays as is, and
     * ".jpg" gives "".
     */
    public static String stripExtension (String str) {
        // Get position of last '.'.

        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.

        if (pos == -1) return str;

        // Otherwise return the string, up to the dot.

        return str.substring(0, pos);
    }

    /**
     * Writes a JPEG at quality 80 beside the original. When the image cannot be decoded or the
     * write fails, the original path is returned instead.
     */
    public String compressImage(String filePath) {
        Bitmap scaledBitmap = BitmapFactory.decodeFile(filePath);

        String compressedFilePath = getCompressedPath(filePath);
        File outputFile = new File(compressedFilePath);

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {

            if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)) compressedFilePath = filePath;

            fos.flush();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            compressedFilePath = filePath;
        } catch (Exception e) {
            e.printStackTrace();
            compressedFilePath = filePath;
        }
        if (scaledBitmap != null) scaledBitmap.recycle();
        return compressedFilePath;
    }

    /**
     * Prefixes "Compressed_" to the full file name and keeps its extension. "/a/b/img.png" gives
     * "/a/b/Compressed_img.png". fName is only used for logging.
     */
    public String getCompressedPath(String filePath) {
        File ff = new File(filePath);
        String fPath = ff.getAbsolutePath();
        String fPathOrig = ff.getPath();
        String fPathParent = ff.getParent();
        String fName;

        fName = stripExtension(ff.getName());
        Log.d("AppTest", "enter getFilename fPath " + fPath);
        Log.d("AppTest", "enter getFilename fName " + fName);
        Log.d("AppTest", "enter getFilename ff " + fPathOrig);
        Log.d("AppTest", "enter getFilename ffParent " + fPathParent);


        String outUrl = ff.getParent() + "/Compressed_" + ff.getName();

        Log.d("AppTest", "enter getFilename newPath " + outUrl);
        return outUrl;
    }

}
