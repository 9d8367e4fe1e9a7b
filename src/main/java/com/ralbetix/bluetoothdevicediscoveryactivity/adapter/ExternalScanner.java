package com.ralbetix.bluetoothdevicediscoveryactivity.adapter;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Represents an external scanner device.
 *
 */
public class ExternalScanner implements Parcelable {

    private final String iAddress;
    private final String iScannerName;
    private final ExternalScannerStatus iScannerStatus;

    public ExternalScanner(@NonNull String aScannerName, @NonNull ExternalScannerStatus aScannerStatus, @NonNull String aAddress) {
        iScannerName = aScannerName;
        iScannerStatus = aScannerStatus;
        iAddress = aAddress;
    }

    /**
     * Reads must follow the order used in writeToParcel: address, name, then status ordinal.
     */
    protected ExternalScanner(Parcel in) {
        iAddress = in.readString();
        iScannerName = in.readString();
        iScannerStatus = ExternalScannerStatus.values()[in.readInt()];
    }

    public String getScannerName() {
        return iScannerName;
    }

    public ExternalScannerStatus getScannerStatus() {
        return iScannerStatus;
    }

    public String getAddress() {
        return iAddress;
    }

    /**
     * Flatten this object in to a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iAddress);
        dest.writeString(iScannerName);
        // The status is stored as its ordinal. Reordering or inserting ExternalScannerStatus
        // constants changes how already-parceled values are read back, and an out-of-range ordinal
        // throws when the reader indexes values().
        dest.writeInt(iScannerStatus.ordinal());
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        // Zero: no special objects such as file descriptors are written.
        return 0;
    }

    /**
     * Parcelable requires this public static CREATOR field in order to recreate instances from a
     * Parcel.
     */
    public static final Creator<ExternalScanner> CREATOR = new Creator<ExternalScanner>() {
        @Override
        public ExternalScanner createFromParcel(Parcel in) {
            return new ExternalScanner(in);
        }

        @Override
        public ExternalScanner[] newArray(int size) {
            return new ExternalScanner[size];
        }
    };

}
