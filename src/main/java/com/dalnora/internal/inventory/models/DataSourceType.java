/*
 * Two kinds of data source, server or file; ExportState stores one and parcels it by ordinal.
 */
package com.dalnora.internal.inventory.models;

public enum DataSourceType {
    Server, File;
}
