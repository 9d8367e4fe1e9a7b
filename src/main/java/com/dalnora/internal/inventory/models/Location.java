/*
 * Models a place where inventory items are kept, arranged as a tree through a parent id, with 0
 * marking the root level. It serves both as a Parcelable for passing between Android components
 * and as an item for a multi-child spinner adapter, which reads its id, display text and count of
 * items still to scan. Identity is the id alone, so unsaved locations, which all carry id -1,
 * equal one another. Only the unscanned count can change after construction.
 */
package com.dalnora.internal.inventory.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.ralbetix.multichildspinner.MultiChildAdapter;

public class Location implements Parcelable, MultiChildAdapter.MultiChildAdapterItem {

    /**
     * Корневое размещение
     */
    public static final int GLOBAL_PARENT_ID = 0;

    /**
     * Создатель Parcelable
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Идентификатор размещения
     */
    private final long iId;

    /**
     * Имя размещения
     */
    private final String iName;

    /**
     * Идентификатор родительского размещения
     */
    private final long iParentLocationId;

    /**
     * Количество устройств которые нужно
     * просканировать
     */
    private int iUnscannedCount;

    /**
     * конструктор размещения
     */
    public Location() {
        // Id -1 marks a location with no assigned identifier; it sits at the root level with an
        // empty name.
        iId = -1;
        iName = "";
        iParentLocationId = GLOBAL_PARENT_ID;
        iUnscannedCount = 0;
    }

    /**
     * Конструктор только с именем(не создан в рамках состояния)
     */
    public Location(String name, long parentLocationId) {
        // Such a location also gets id -1, so it equals every other unsaved location, both in
        // equals and in hash-based collections.
        iId = -1;
        iName = name;
        iParentLocationId = parentLocationId;
        iUnscannedCount = 0;
    }

    /**
     * Чтение Parcelable
     */
    private Location(Parcel source) {
        // Reads id, name, parent id and unscanned count in the order writeToParcel writes them.
        iId = source.readLong();
        iName = source.readString();
        iParentLocationId = source.readLong();
        iUnscannedCount = source.readInt();
    }

    public Location(long id, String name, long parentLocationId) {
        iId = id;
        iName = name;
        iParentLocationId = parentLocationId;
        iUnscannedCount = 0;
    }

    /**
     * Получение id размещения
     *
     * @return id размещения
     */
    @Override
    public long getId() {
        return iId;
    }

    /**
     * Получение форматированной строки
     *
     * @return строка для отображения
     */
    @Override
    public String getFormattedData() {
        // The spinner text is the bare name, with no parent path or count added.
        return iName;
    }

    /**
     * Получение количества не просканированных
     * устройств
     *
     * @return количество
     */
    @Override
    public int getUnscannedCount() {
        return iUnscannedCount;
    }

    /**
     * Установка количества не просканированных
     * устройств
     *
     * @param unscannedCount количество не просканированных устройств
     */
    public void setUnscannedCount(int unscannedCount) {
        // The count is not range-checked and takes no part in equals or hashCode, so changing it
        // leaves a location's place in hash-based collections intact.
        this.iUnscannedCount = unscannedCount;
    }

    /**
     * Получение имени размещения
     *
     * @return имя размещения
     */
    public String getName() {
        return iName;
    }

    /**
     * Получение идентификатора родительского
     * размещения
     *
     * @return идентификатор родительского размещения
     */
    public long getParentLocationId() {
        return iParentLocationId;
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
        dest.writeLong(iId);
        dest.writeString(iName);
        dest.writeLong(iParentLocationId);
        dest.writeInt(iUnscannedCount);
    }

    @Override
    public int hashCode() {
        // Hash of the boxed id, consistent with equals, which also looks only at the id.
        return Objects.hashCode(iId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so an instance of a subclass never equals a plain Location, even with
        // the same id.
        if (getClass() != obj.getClass()) return false;

        Location other = (Location) obj;
        return iId == other.iId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", iId)
                .add("parent", iParentLocationId)
                .add("name", iName)
                .add("unscanned count", iUnscannedCount)
                .toString();
    }

}
