/*
 * Resolves a document's file name to a File in the documents folder of the app's files dir, the
 * folder DocumentManager.clear empties.
 */
package com.quavavia.missinginformation.scanner.models;

import android.content.Context;

import java.io.File;

/**
 * The image of one document page: a JPEG file in the app's files dir, named by the document.
 */
public class Photo {

    /** Folder of the app's files dir that holds the document images. */
    static final String FOLDER = "documents";

    private final String fileName;

    public Photo(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /** The image file; its folder is made on first use. */
    public File getFile(Context context) {
        File folder = new File(context.getFilesDir(), FOLDER);
        // mkdirs changes nothing when the folder exists, so every call can run it before the
        // caller writes the file.
        folder.mkdirs();
        return new File(folder, fileName);
    }

    public String getPath(Context context) {
        return getFile(context).getPath();
    }
}
