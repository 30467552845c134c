/*
 * Holds the submission's documents and copy paths in one lazily created instance that every caller
 * shares. Screens add to both lists as images are written and copied, and clear deletes the files
 * before emptying the lists.
 */
package com.quavavia.missinginformation.scanner.models;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The documents of the submission in progress (in the order they were added) and the encrypted
 * copies made of them for upload. One instance for the app.
 */
public class DocumentManager {

    private static DocumentManager instance;

    private final List<Document> documents = new ArrayList<>();
    private final ArrayList<String> compressedFilePaths = new ArrayList<>();

    public static synchronized DocumentManager getInstance(Context context) {
        // Because getInstance is synchronized, the null check and the creation happen as one step,
        // so concurrent first calls still share one instance.
        if (instance == null) {
            instance = new DocumentManager();
        }
        return instance;
    }

    /** The documents in order; screens index their thumbnails by this list. */
    public List<Document> getDocuments() {
        // The live list is returned, not a copy, so an add made through one screen shows in every
        // other.
        return documents;
    }

    /** Adds a document whose image has been written. */
    public void addDocument(Document document) {
        documents.add(document);
    }

    public void addCompressedFilePath(String path) {
        compressedFilePaths.add(path);
    }

    public ArrayList<String> getCompressedFilePaths() {
        return compressedFilePaths;
    }

    /**
     * Starts a new submission: forgets the documents and deletes every document image (also those
     * of captures never accepted) and the encrypted copies.
     */
    public void clear(Context context) {
        File[] files = new File(context.getFilesDir(), Photo.FOLDER).listFiles();
        // listFiles gives null when the folder is missing, as before any Photo.getFile made it;
        // then only the copies and the lists are cleared.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        for (String path : compressedFilePaths) {
            new File(path).delete();
        }
        documents.clear();
        compressedFilePaths.clear();
    }
}
