/*
 * Wraps the single token string that accompanies imported data in a Parcelable form, so it can be
 * passed between Android components.
 */
package com.dalnora.internal.inventory.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ImportMetadata implements Parcelable {

    /**
     * Стандартный класс для создания
     * Parcelable
     */
    public final static Parcelable.Creator<ImportMetadata> CREATOR = new Parcelable.Creator<ImportMetadata>() {
        @Override
        public ImportMetadata createFromParcel(Parcel source) {
            return new ImportMetadata(source);
        }

        @Override
        public ImportMetadata[] newArray(int size) {
            return new ImportMetadata[size];
        }
    };

    /**
     * Токен данных
     */
    private final String iToken;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Запись в Parcelable
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The token is the only parcelled value; the Parcel constructor reads it back with
        // readString, and a null token survives the round trip as null.
        dest.writeString(this.iToken);
    }

    /**
     * Конструктор Parcelable
     */
    private ImportMetadata(Parcel in) {
        this.iToken = in.readString();
    }

    /**
     * Конструктор метаданных
     * @param token    токен
     */
    public ImportMetadata(String token) {
        // No validation: any string, null included, is kept.
        this.iToken = token;
    }

    public String getToken() {
        return iToken;
    }
}
