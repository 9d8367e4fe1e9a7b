package com.dalnora.internal.inventory.service.reader;

import com.dalnora.internal.inventory.models.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files of a folder of external storage.
 */
public class FileManager
{
    /**
     * The files (not folders) directly in the given folder, by name; none when it is missing.
     */
    public List<FileInfo> getListOfFiles (String aPath)
    {
        List<FileInfo> files = new ArrayList<>();
        File[] content = aPath == null ? null : new File(aPath).listFiles();
        if (content != null)
        {
            Arrays.sort(content);
            for (File file : content)
            {
                if (file.isFile())
                {
                    files.add(new FileInfo(file.getName(), file.lastModified()));
                }
            }
        }
        return files;
    }
}
