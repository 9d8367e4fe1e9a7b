/*
 * Models an inventory item that can be passed between Android components as a Parcelable, and
 * built either from scratch or as a modified copy through its Builder. Identity rests on the item
 * code alone: equals and hashCode ignore name, location, scan value, note, status and holder. The
 * nested Status enum translates between local states and the server's status strings. Parceling
 * writes fields in a fixed order and reads them back in that same order, with the status carried
 * by ordinal and the location in its own Parcelable form.
 */
package com.dalnora.internal.inventory.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

public class Device implements Parcelable {

    /**
     * Стандартный класс для создания
     * Parcelable
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    private final String iCode;
    private final String iName;
    private final Location iLocation;
    private final long iIsScanned;
    private final String iNote;
    private final Status iStatus;
    private final String iHoldBy;

    /**
     * Placeholder device with empty strings, a nameless root-level location, status Normal and
     * scan value -1; all such placeholders equal each other because their codes are all empty.
     */
    public Device() {
        iCode = "";
        iName = "";
        iLocation = new Location("", Location.GLOBAL_PARENT_ID);
        iIsScanned = -1;
        iNote = "";
        iStatus = Status.Normal;
        iHoldBy = "";
    }

    /**
     * Takes every field from the builder as is; fields the builder never set stay at Java defaults
     * (null, 0), except status, which the builder defaults to Normal.
     */
    private Device(Builder builder) {
        iCode = builder.iCode;
        iName = builder.iName;
        iLocation = builder.iLocation;
        iIsScanned = builder.iIsScanned;
        iNote = builder.iNote;
        iStatus = builder.iStatus;
        iHoldBy = builder.iHoldBy;
    }

    /**
     * Чтение Parcelable
     */
    private Device(Parcel source) {
        iCode = source.readString();
        iName = source.readString();
        iLocation = source.readParcelable(Location.class.getClassLoader());
        iIsScanned = source.readLong();
        iNote = source.readString();
        // Status is restored by ordinal, so reordering or inserting Status constants would change
        // the meaning of parcels written earlier.
        iStatus = Status.values()[source.readInt()];
        iHoldBy = source.readString();
    }

    public String getCode() {
        return iCode;
    }

    public Location getLocation() {
        return iLocation;
    }

    public String getName() {
        return iName;
    }

    /**
     * Both location helpers dereference the location, so they need one; a device from the
     * code-and-name builder without setLocation has none.
     */
    public String getLocationName() {
        return iLocation.getName();
    }

    public long getDeviceScanned() {
        return iIsScanned;
    }

    public long getLocationId() {
        return iLocation.getId();
    }

    @NonNull
    public String getNote() {
        // A null note, possible when the builder's setNote was never called, comes back as an
        // empty string.
        return Strings.nullToEmpty(iNote);
    }

    public String getHoldBy() {
        return iHoldBy;
    }

    @NonNull
    public Status getStatus() {
        return iStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Запись в Parcelable
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iCode);
        dest.writeString(iName);
        // Field order here must match the Parcel constructor exactly, since a Parcel carries no
        // field names.
        dest.writeParcelable(iLocation, 0);
        dest.writeLong(iIsScanned);
        dest.writeString(iNote);
        dest.writeInt(iStatus.ordinal());
        dest.writeString(iHoldBy);
    }

    @Override
    public int hashCode() {
        // Hash uses only the code, matching equals, and tolerates a null code.
        return Objects.hashCode(iCode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if(!(obj instanceof Device)) {
            return false;
        }
        Device other = (Device) obj;
        // Two devices with null codes count as equal; otherwise codes are compared by string
        // content.
        if (iCode == null) {
            if (other.iCode != null) {
                return false;
            }
        } else if (!iCode.equals(other.iCode)) {
            return false;
        }
        return true;
    }

    /**
     * Строитель
     */
    public static class Builder {
        private final String iCode;
        private final String iName;
        private Location iLocation;
        private long iIsScanned;
        private String iNote;
        private Status iStatus = Device.Status.Normal;
        private String iHoldBy;

        /**
         * Copy constructor for editing an existing device; getNote turns a null note into an empty
         * string in the copy.
         */
        public Builder(@NonNull Device device) {
            iCode = device.getCode();
            iName = device.getName();
            iLocation = device.getLocation();
            iIsScanned  = device.getDeviceScanned();
            iNote = device.getNote();
            iStatus = device.getStatus();
            iHoldBy = device.getHoldBy();
        }

        /**
         * Конструктор строителя
         * @param code код имущества
         * @param name наименование имущества
         */
        public Builder(String code, String name) {
            // Code and name must be non-null and non-empty; a violation throws
            // IllegalArgumentException before any field is set.
            if(code == null) {
                throw new IllegalArgumentException("The code is null!");
            } else if(code.isEmpty()) {
                throw new IllegalArgumentException("The code is empty!");
            }
            if(name == null) {
                throw new IllegalArgumentException("The name is null!");
            } else if(name.isEmpty())
                throw new IllegalArgumentException("The name is empty");

            iCode = code;
            iName = name;
        }

        public Builder setLocation(Location location){
            iLocation = location;
            return this;
        }

        public Builder setDeviceScanned(long value){
            this.iIsScanned = value;
            return this;

        }

        public Builder setNote(String value){
            this.iNote = value;
            return this;
        }

        public Builder setStatus(@NonNull Status status) {
            iStatus = status;
            return this;
        }

        public Builder setHoldBy(@NonNull String value){
            this.iHoldBy = value;
            return this;

        }
        /**
         * Метод, собирающий имущество
         * из переданных параметров
         * @return готовое имущество
         */
        public Device build(){
            return new Device(this);
        }
    }

    public enum Status {
        Normal, Problem, Broken;

        public static final BiMap<Status, String> STATUSES = new ImmutableBiMap.Builder<Status, String>()
                .put(Status.Normal, "ok")
                .put(Status.Problem, "problem")
                .put(Status.Broken, "broken")
                .build();

        @NonNull
        public static Status fromServerStatus(String status) {
            // Reverse lookup: "ok" gives Normal, "problem" gives Problem, "broken" gives Broken;
            // any other text, null included, misses the map and raises IllegalArgumentException.
            Status deviceStatus = STATUSES.inverse().get(status);
            if (deviceStatus == null) {
                throw new IllegalArgumentException("Unknown device status from server:" + status);
            }
            return deviceStatus;
        }
    }
}
