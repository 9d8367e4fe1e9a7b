/*
 * Calls ImportManager.importData directly on files written through AppTestSupport and reads the
 * result back from DatabaseEngine, with no screen involved. importData returns null when it
 * accepts a file and a non-null value when it refuses one, and the tests tell the cases apart by
 * that. setUp builds a new DatabaseEngine and an ImportManager over it before each test.
 */
package com.dalnora.internal.inventory;

import static com.dalnora.internal.inventory.JobSteps.device;
import static com.dalnora.internal.inventory.JobSteps.inventory;
import static com.dalnora.internal.inventory.JobSteps.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.FileInfo;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.service.reader.ImportManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How an import file is read: its tags, defaults and the files it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

    /**
     * iImport is given this same instance in setUp, and every assertion reads back through it.
     */
    private DatabaseEngine iDatabase;
    private ImportManager iImport;

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
        iDatabase = new DatabaseEngine(RuntimeEnvironment.getApplication());
        iImport = new ImportManager(iDatabase);
    }

    /**
     * parent_id 0 or absent puts a location at the top; a missing note is empty, a missing status
     * Normal; codes lose their leading zeros; the token is stored as the file token.
     */
    @Test
    public void readsTreeDefaultsAndCodes() throws Exception {
        // The leading space, the line break and the spaces around the token show that this
        // whitespace is accepted. Location 5 has parent_id 0, 6 has none and 7 has 5. The Scanner
        // device has no note and no status.
        AppTestSupport.importFile("a.xml", " <inventory>\n <token> tok </token><locations>"
                + location(5, "Top", "0") + location(6, "Other top", null) + location(7, "Inner", "5")
                + "</locations><devices>"
                + "<device><code>000042</code><name>Scanner</name><location_id>7</location_id></device>"
                + device("1000", "Router", "rack 2", "Broken", 6)
                + "</devices></inventory>");

        // A null result means the file was accepted. The FileInfo second argument is 0 in every
        // call here.
        assertNull(iImport.importData(new FileInfo("a.xml", 0)));

        Map<Long, Long> parents = new HashMap<>();
        for (Location location : iDatabase.getAllLocations()) {
            parents.put(location.getId(), location.getParentLocationId());
        }
        // parent_id 0 and a missing parent_id both give 0, so Top and Other top are both
        // top-level, while Inner keeps 5.
        assertEquals(Map.of(5L, 0L, 6L, 0L, 7L, 5L), parents);
        // The Scanner device is looked up as 42, because 000042 loses its leading zeros on import.
        Device scanner = iDatabase.getDeviceByCode("42");
        assertEquals("Scanner", scanner.getName());
        assertEquals("", scanner.getNote());
        assertEquals(Device.Status.Normal, scanner.getStatus());
        assertEquals("Inner", scanner.getLocationName());
        // A newly imported device starts with a scanned value of 0.
        assertEquals(0, scanner.getDeviceScanned());
        Device router = iDatabase.getDeviceByCode("1000");
        assertEquals("rack 2", router.getNote());
        assertEquals(Device.Status.Broken, router.getStatus());
        // The token is stored trimmed: " tok " becomes tok.
        assertEquals("tok", iDatabase.getFileToken());
    }

    /**
     * Each refused file gives an error and leaves the imported data and token as they were.
     */
    @Test
    public void refusedFilesKeepTheOldData() throws Exception {
        // A good import first sets a known baseline of four devices, four locations and TOKEN.
        AppTestSupport.importFile("good.xml", JobSteps.INVENTORY);
        assertNull(iImport.importData(new FileInfo("good.xml", 0)));
        String top = location(1, "Top", null);
        // Each entry breaks one rule: a truncated document, a device in the unknown location 9,
        // the status Lost, the lowercase status normal, a non-numeric parent_id, no token tag, an
        // empty token, a location without an id, a device without a code, an empty code, the
        // non-numeric code 12a, and a root other than inventory.
        String[] refused = {
                "<inventory><token>t</token><locations>" + top,
                inventory("t", top, device("1", "A", "", "Normal", 9)),
                inventory("t", top, device("1", "A", "", "Lost", 1)),
                inventory("t", top, device("1", "A", "", "normal", 1)),
                inventory("t", location(1, "Top", "x"), ""),
                "<inventory><locations>" + top + "</locations><devices/></inventory>",
                inventory("", top, ""),
                inventory("t", "<location><name>Top</name></location>", ""),
                inventory("t", top, "<device><name>A</name><location_id>1</location_id></device>"),
                inventory("t", top, device("", "A", "", "Normal", 1)),
                inventory("t", top, device("12a", "A", "", "Normal", 1)),
                "<stock><token>t</token><locations>" + top + "</locations><devices/></stock>",
        };
        // bad.xml is overwritten for each case, and the checks after every case show that the
        // baseline survives each refusal, not just the last one.
        for (String content : refused) {
            AppTestSupport.importFile("bad.xml", content);
            // The content doubles as the assertion message, so a failure names the case that was
            // accepted.
            assertNotNull(content, iImport.importData(new FileInfo("bad.xml", 0)));
            assertEquals(content, List.of("101", "102", "103", "104"), FileImportTest.codes(iDatabase.getAllDevices()));
            assertEquals(4, iDatabase.getAllLocations().size());
            assertEquals(JobSteps.TOKEN, iDatabase.getFileToken());
        }
        // A file that was never written is refused with a returned error rather than an exception.
        assertNotNull(iImport.importData(new FileInfo("missing.xml", 0)));
    }
}
