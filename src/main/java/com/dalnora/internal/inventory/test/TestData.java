/*
 * Holds fixed sample data in public static lists, all filled once by the static initializer when
 * the class is first loaded. The small lists give hand-written codes, names, locations, comments,
 * file names and file dates. LIST_OF_DEVICES holds 600 devices generated through Device.Builder.
 */
package com.dalnora.internal.inventory.test;

import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;

import java.util.ArrayList;
import java.util.List;

public class TestData
{
    /**
     * The short lists don't all have the same length: codes, names and comments have eight entries
     * each, and locations have nine.
     */
    public static final List<String> CODES_OF_DEVICES = new ArrayList<>();
    public static final List<String> NAMES_OF_DEVICES = new ArrayList<>();
    public static final List<Location> LOCATION_OF_DEVICES = new ArrayList<>();
    public static final List<String> COMMENTS_FOR_DEVICES = new ArrayList<>();
    public static final List<String> FILE_NAMES = new ArrayList<>();
    public static final List<String> FILES_DATE = new ArrayList<>();

    public static final List<Device> LIST_OF_DEVICES = new ArrayList<>();

    static
    {
        CODES_OF_DEVICES.add("2353");
        CODES_OF_DEVICES.add("3264");
        CODES_OF_DEVICES.add("2643");
        CODES_OF_DEVICES.add("2266");
        CODES_OF_DEVICES.add("8740");
        CODES_OF_DEVICES.add("2557");
        CODES_OF_DEVICES.add("7523");
        CODES_OF_DEVICES.add("3039");


        NAMES_OF_DEVICES.add("Device_1_Device_1_Device_1");
        NAMES_OF_DEVICES.add("Device_2_Device_2_Device_2");
        NAMES_OF_DEVICES.add("Device_3");
        NAMES_OF_DEVICES.add("Device_4");
        NAMES_OF_DEVICES.add("Device_5");
        NAMES_OF_DEVICES.add("Device_6_Device_6_Device_6");
        NAMES_OF_DEVICES.add("Device_7");
        NAMES_OF_DEVICES.add("Device_8");

        LOCATION_OF_DEVICES.add(new Location(1, "hello", 0));
        LOCATION_OF_DEVICES.add(new Location(2, "Location_2", 0));
        LOCATION_OF_DEVICES.add(new Location(3, "Location_3_Location_3_Location_3", 0));
        LOCATION_OF_DEVICES.add(new Location(4, "Location_4", 0));
        LOCATION_OF_DEVICES.add(new Location(5, "Location_5_Location_5_Location_5", 0));
        LOCATION_OF_DEVICES.add(new Location(6, "Location_6", 0));
        LOCATION_OF_DEVICES.add(new Location(7, "Location_7_Location_7_Location_7", 0));
        LOCATION_OF_DEVICES.add(new Location(8, "Location_8", 0));
        LOCATION_OF_DEVICES.add(new Location(9, "Location_9", 0));


        COMMENTS_FOR_DEVICES.add("Works");
        COMMENTS_FOR_DEVICES.add("Works");
        COMMENTS_FOR_DEVICES.add("Doesn't work");
        COMMENTS_FOR_DEVICES.add("Works");
        COMMENTS_FOR_DEVICES.add("Doesn't work");
        COMMENTS_FOR_DEVICES.add("Works");
        COMMENTS_FOR_DEVICES.add("Doesn't work");
        COMMENTS_FOR_DEVICES.add("Works");


        // File names and file dates both have five entries.
        FILE_NAMES.add("File_1");
        FILE_NAMES.add("File_2");
        FILE_NAMES.add("File_3");
        FILE_NAMES.add("File_4");
        FILE_NAMES.add("File_5");

        FILES_DATE.add("11-11-2014");
        FILES_DATE.add("01-10-2014");
        FILES_DATE.add("05-09-2014");
        FILES_DATE.add("12-08-2014");
        FILES_DATE.add("23-07-2014");

        // Each generated device gets a six-digit zero-padded code, with five, four or three
        // leading zeros for one-, two- and three-digit numbers, e.g. 7 becomes "000007" and 123
        // becomes "000123". Since i stays below 600, one of the three branches always applies, so
        // s is never null.
        for (int i = 0; i < 600; i++)
        {
            String s = null;
            if (Integer.toString(i).length() == 1)
            {
                s = "00000" + i;
            }
            else if (Integer.toString(i).length() == 2)
            {
                s = "0000" + i;
            }
            else if (Integer.toString(i).length() == 3)
            {
                s = "000" + i;
            }

            // Integer division gives each pair of consecutive devices the same location id: i = 0
            // and 1 use 0, and i = 598 and 599 use 299, so 300 distinct ids appear. A separate
            // Location object is still created for every device. Every device gets the note
            // "Works".
            LIST_OF_DEVICES.add(new Device.Builder(s, "Device_" + i).setLocation(new Location(i/2, "Location_" + i/2, 0)).setNote("Works").build());
        }

    }


}
