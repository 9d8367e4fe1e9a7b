/*
 * Parses one XML file from the import folder with DOM and checks its root element and token. It
 * builds the locations keyed by id, then the devices that point at them, and hands all three to
 * DatabaseEngine in one call. Nothing is written until every element has been read and checked.
 * Every failure, from parsing to a rejected store, is returned rather than thrown. The folder path
 * is fixed when the object is built, and the folder is created then if it is missing.
 */
package com.dalnora.internal.inventory.service.reader;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.models.DataSourceType;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.FileInfo;
import com.dalnora.internal.inventory.models.Location;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads inventory files of the Inventory/Import folder of external storage into the database.
 */
public class ImportManager extends FileManager
{
    /**
     * The leading and trailing slashes let this be joined directly to the storage root before it
     * and a file name after it.
     */
    private static final String IMPORT_FOLDER = "/Inventory/Import/";
    private String iImportDirectory;
    private DatabaseEngine iDatabaseEngine;

    /**
     * Built from the storage root on each call; a root of /sdcard gives /sdcard/Inventory/Import/.
     */
    public static String getFullPathToImportFolder ()
    {
        return Environment.getExternalStorageDirectory().toString() + IMPORT_FOLDER;
    }

    public ImportManager(DatabaseEngine aDatabaseEngine)
    {
        iDatabaseEngine = aDatabaseEngine;
        iImportDirectory = getFullPathToImportFolder();
        // The result of mkdirs is ignored; if the folder cannot be made, listing simply finds no
        // files.
        new File(iImportDirectory).mkdirs();
    }

    /**
     * Lists the import folder through FileManager: files only, sorted by path.
     */
    public List<FileInfo> getListOfFiles()
    {
        return getListOfFiles (iImportDirectory);
    }

    /**
     * Reads the file and stores its token, locations and devices in place of the old ones.
     * Returns null on success, otherwise the error; a file that can't be read stores nothing.
     */
    @Nullable
    public Exception importData (FileInfo aFileInfo)
    {
        try
        {
            // A file that is missing or not well-formed XML makes parse throw, which ends in the
            // catch below.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(iImportDirectory + aFileInfo.getFileName()))
                    .getDocumentElement();
            // A well-formed file of another kind fails here, before anything else is read.
            if (!TagContract.TAG_INVENTORY.equals(root.getTagName()))
            {
                throw new IOException("Not an inventory file: " + root.getTagName());
            }
            // The null default makes a missing token an error; a token that is present but blank
            // trims to empty and is rejected on the next line.
            String token = getText(root, TagContract.TAG_TOKEN, null);
            if (token.isEmpty())
            {
                throw new IOException("Empty <" + TagContract.TAG_TOKEN + ">");
            }

            // Keyed by id so devices can find their location; a second location with the same id
            // replaces the first.
            Map<Long, Location> locations = new HashMap<>();
            // Finds location elements at any depth under the root, in document order.
            NodeList locationNodes = root.getElementsByTagName(TagContract.TAG_LOCATION);
            for (int i = 0; i < locationNodes.getLength(); i++)
            {
                Element node = (Element) locationNodes.item(i);
                // A missing id throws from getText and a non-numeric one throws
                // NumberFormatException; both end in the catch.
                long id = Long.parseLong(getText(node, TagContract.TAG_ID, null));
                // A location without parent_id gets Location.GLOBAL_PARENT_ID as its parent.
                long parentId = Long.parseLong(getText(node, TagContract.TAG_PARENT_ID,
                        String.valueOf(Location.GLOBAL_PARENT_ID)));
                locations.put(id, new Location(id, getText(node, TagContract.TAG_NAME, null), parentId));
            }

            List<Device> devices = new ArrayList<>();
            NodeList deviceNodes = root.getElementsByTagName(TagContract.TAG_DEVICE);
            for (int i = 0; i < deviceNodes.getLength(); i++)
            {
                Element node = (Element) deviceNodes.item(i);
                // Every device must point at a location from this same file; location_id 12 with
                // no location 12 fails the whole import.
                long locationId = Long.parseLong(getText(node, TagContract.TAG_LOCATION_ID, null));
                if (!locations.containsKey(locationId))
                {
                    throw new IOException("Unknown location " + locationId);
                }
                // code and name are required, note defaults to empty and status to Normal. A
                // status text that is not a Device.Status constant makes valueOf throw
                // IllegalArgumentException.
                devices.add(new Device.Builder(getText(node, TagContract.TAG_CODE, null), getText(node, TagContract.TAG_NAME, null))
                        .setNote(getText(node, TagContract.TAG_NOTE, ""))
                        .setStatus(Device.Status.valueOf(getText(node, TagContract.TAG_STATUS, Device.Status.Normal.name())))
                        .setLocation(locations.get(locationId))
                        .build());
            }

            // One call stores the devices, the locations and the token together, marked as coming
            // from a file; a false result becomes an error.
            if (!iDatabaseEngine.replaceDevicesAndLocationsAndToken(token, devices, locations.values(), DataSourceType.File))
            {
                throw new IOException("The imported data could not be stored.");
            }
            return null;
        }
        catch (Exception e)
        {
            // Catching Exception also turns runtime errors, such as NumberFormatException or
            // IllegalArgumentException from bad values, into the returned result.
            return e;
        }
    }

    /**
     * The trimmed text of the element's first descendant with that tag; a missing tag gives the
     * default, and with no default it is an error.
     */
    @NonNull
    private static String getText (Element aElement, String aTag, @Nullable String aDefault) throws IOException
    {
        // Searches every descendant, not only direct children, and uses the first match in
        // document order.
        NodeList nodes = aElement.getElementsByTagName(aTag);
        if (nodes.getLength() == 0)
        {
            if (aDefault == null)
            {
                throw new IOException("Missing <" + aTag + "> in <" + aElement.getTagName() + ">");
            }
            return aDefault;
        }
        // Trimming drops surrounding whitespace, so ' 42 ' parses as 42. An element that is
        // present but empty gives an empty string, not the default.
        return nodes.item(0).getTextContent().trim();
    }
}
