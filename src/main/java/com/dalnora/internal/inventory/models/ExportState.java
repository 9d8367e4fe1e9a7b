/*
 * Immutable result of an export run, giving the data source it used, whether it succeeded and
 * whether exporting should go on after a notification. It can travel between Android components as
 * a Parcelable.
 */
package com.dalnora.internal.inventory.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ExportState implements Parcelable {

    /**
     * Стандартный класс для создания
     * Parcelable
     */
    public static final Parcelable.Creator<ExportState> CREATOR = new Parcelable.Creator<ExportState>() {
        @Override
        public ExportState createFromParcel(Parcel source) {
            return new ExportState(source);
        }

        @Override
        public ExportState[] newArray(int size) {
            return new ExportState[size];
        }
    };

    private final DataSourceType iDataSourceType;
    private final boolean iIsWellDone;
    private final boolean iIsContinueExport;

    /**
     * Конструктор для экспорта через сеть
     * с неопределенным результатом
     */
    public ExportState() {
        iDataSourceType = DataSourceType.Server;
        iIsWellDone = false;
        iIsContinueExport = false;
    }

    /**
     * Конструктор состояния экспорта
     * @param dataSourceType   тип источника данных
     * @param isWellDone       успешно ли прошел экспорт
     * @param isContinueExport продолжать ли экспорт после уведомления
     */
    public ExportState(DataSourceType dataSourceType, boolean isWellDone, boolean isContinueExport) {
        // The data source type must be non-null for the state to be parcelled, because
        // writeToParcel calls ordinal() on it.
        iDataSourceType = dataSourceType;
        iIsWellDone = isWellDone;
        iIsContinueExport = isContinueExport;
    }

    /**
     * Чтение Parcelable
     */
    private ExportState(Parcel source) {
        // The source type comes back by ordinal, so reordering DataSourceType constants would
        // misread older parcels; each flag comes back true for any nonzero int.
        iDataSourceType = DataSourceType.values()[source.readInt()];
        iIsWellDone = source.readInt() != 0;
        iIsContinueExport = source.readInt() != 0;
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
        // Booleans are written as 1 or 0 ints, and the three values must stay in the order the
        // Parcel constructor reads them.
        dest.writeInt(iDataSourceType.ordinal());
        dest.writeInt(iIsWellDone ? 1 : 0);
        dest.writeInt(iIsContinueExport ? 1 : 0);
    }

    public DataSourceType getDataSourceType() {
        return iDataSourceType;
    }

    public boolean isWellDone() {
        return iIsWellDone;
    }

    public boolean isContinueExport() {
        return iIsContinueExport;
    }
}
