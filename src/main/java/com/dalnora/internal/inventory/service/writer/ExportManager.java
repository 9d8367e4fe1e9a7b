/*
 * Exports the database's scanned devices as XML into an Inventory/Export folder on external
 * storage, and reads exported files back. The constructor fixes the folder path and creates the
 * folder. exportData and prepareDataForExport each build a fresh XmlDataWriter from the devices
 * and file token that the DatabaseEngine returns at call time; the first writes to a file and the
 * second returns a string. getData and getListOfFiles read the same folder.
 */
package com.dalnora.internal.inventory.service.writer;

import android.os.Environment;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.models.FileInfo;
import com.dalnora.internal.inventory.service.reader.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ExportManager extends FileManager
{
    /**
     * The trailing slash lets a bare file name be appended directly, e.g. "a.xml" gives <storage
     * root>/Inventory/Export/a.xml.
     */
    private static final String EXPORT_FOLDER = "/Inventory/Export/";
    private String iExternalStorageDirectory;
    private DatabaseEngine iDatabaseEngine;

    public static String getFullPathToExportFolder ()
    {
        return Environment.getExternalStorageDirectory().toString() + EXPORT_FOLDER;
    }

    public ExportManager(DatabaseEngine aDatabaseEngine)
    {
        iDatabaseEngine = aDatabaseEngine;
        iExternalStorageDirectory = Environment.getExternalStorageDirectory().toString() + EXPORT_FOLDER;

        File inv = new File(iExternalStorageDirectory);
        // mkdirs also creates any missing parent folders; a folder that already exists is left as
        // it is.
        inv.mkdirs();
    }

    public String getData(String aFileName)
    {
        File file = new File (iExternalStorageDirectory + aFileName);
        // Returned as the empty string when the file is missing or reading fails; in those cases
        // the trace is only printed.
        String content = "";

        try
        {
            FileInputStream inpt = new FileInputStream(file);
            byte[] buff =  new byte[(int)file.length()];
            inpt.read(buff);
            inpt.close();
            content = new String(buff, "UTF-8");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return content;
    }

    public List<FileInfo> getListOfFiles()
    {
        return getListOfFiles (iExternalStorageDirectory);
    }

    public boolean exportData (String aFileName)
    {
        boolean result = false;

        // Only a mounted storage state leads to writing; otherwise false comes back without
        // querying the database.
        if (isExternalStorageWritable())
        {
            File file = new File(iExternalStorageDirectory + aFileName);
            DataExporter writer = new XmlDataWriter (iDatabaseEngine.getAllScannedDevices(),
                                                     iDatabaseEngine.getFileToken());
            result = writer.exportData(file);
        }

        return result;
    }

    public String prepareDataForExport ()
    {
        DataExporter writer = new XmlDataWriter (iDatabaseEngine.getAllScannedDevices(),
                                                 iDatabaseEngine.getFileToken());
        return writer.prepareData();
    }

    // Checks if external storage is available for read and write
    private boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        // A read-only mount reports a different state, so it counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
