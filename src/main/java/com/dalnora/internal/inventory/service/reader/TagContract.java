package com.dalnora.internal.inventory.service.reader;

/**
 * Tag names of the inventory XML file: the export writes it and the import reads it.
 */
public class TagContract
{
    protected static final String TAG_INVENTORY = "inventory";
    protected static final String TAG_TOKEN = "token";
    protected static final String TAG_LOCATION = "location";
    protected static final String TAG_ID = "id";
    protected static final String TAG_NAME = "name";
    protected static final String TAG_PARENT_ID = "parent_id";
    protected static final String TAG_DEVICE = "device";
    protected static final String TAG_CODE = "code";
    protected static final String TAG_NOTE = "note";
    protected static final String TAG_STATUS = "status";
    protected static final String TAG_LOCATION_ID = "location_id";
}
