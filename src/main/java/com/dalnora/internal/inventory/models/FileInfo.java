/*
 * Holds a file's name and date in final fields and carries them across a Parcel. It writes the
 * name and then the date, and reads them back in the same order.
 */
package com.dalnora.internal.inventory.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of the import or export folder: its name and last-modified date in milliseconds.
 */
public class FileInfo implements Parcelable {

    /**
     * Android uses this to rebuild FileInfo objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    private final String iFileName;
    private final long iDate;

    public FileInfo(String fileName, long date) {
        iFileName = fileName;
        iDate = date;
    }

    /**
     * Parcel fields are read by position, so this must read in the order writeToParcel writes
     * them: the string first, then the long.
     */
    private FileInfo(Parcel source) {
        iFileName = source.readString();
        iDate = source.readLong();
    }

    public String getFileName() {
        return iFileName;
    }

    public long getDate() {
        return iDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iFileName);
        dest.writeLong(iDate);
    }
}
