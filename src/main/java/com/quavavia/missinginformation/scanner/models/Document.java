/*
 * Pairs a page with its Photo and crosses screens as a Parcelable that writes only the image file
 * name, so the Document rebuilt from a parcel names the same image file.
 */
package com.quavavia.missinginformation.scanner.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * One document page to submit. A new Document gets an image file name of its own; the image is
 * written by the scanner or the gallery pick, and the Document travels between screens as a
 * Parcelable.
 */
public class Document implements Parcelable {

    private final Photo image;

    public Document() {
        // A random UUID per new document keeps its file name apart from every other image in the
        // shared folder.
        this(UUID.randomUUID().toString() + ".jpg");
    }

    private Document(String imageFileName) {
        image = new Photo(imageFileName);
    }

    public Photo getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image.getFileName());
    }

    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel source) {
            // The private constructor reuses the file name read here instead of drawing a new
            // UUID.
            return new Document(source.readString());
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
