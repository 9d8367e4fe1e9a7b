/*
 * Runs one export flow from the Scanning menu after two scans. openExport taps the menu item and
 * builds the export screen from the intent it started. closeDialog waits for the resulting message
 * and dismisses it. The written XML is parsed from external storage. The steps reuse one file
 * name, so their order matters. The first export creates the file, the second finds it listed and
 * asks before overwriting, the third exports by tapping it, and the last closes a screen in the
 * middle of an export.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnora.internal.inventory.gui.activities.ExportActivity;
import com.dalnora.internal.inventory.gui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
    }

    /**
     * From the Scanning menu: the default name, the dialogs for a wrong extension and an existing
     * name, the written XML (scanned devices and file token), the list showing the new file and a tap on
     * it exporting to it.
     */
    @Test
    public void exportsScannedDevicesUnderTheDefaultNameAndAsksBeforeOverwriting() throws Exception {
        MainActivity main = JobSteps.startWithSampleImported();
        JobSteps.scan(main, "101");
        JobSteps.scan(main, "102");

        ExportActivity export = openExport(main).get();
        EditText name = export.findViewById(R.id.export_file);
        // The default name is the current date formatted dd-MM-yyyy, followed by _Inventory.txt.
        String defaultName = new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "_Inventory.txt";
        assertEquals(defaultName, name.getHint().toString());

        name.setText("report.pdf");
        export.findViewById(R.id.export_button).performClick();
        AppTestSupport.idle();
        assertEquals(export.getString(R.string.wrong_extension), closeDialog(export));

        // With the field empty, the export uses the hint as the file name.
        name.setText("");
        export.findViewById(R.id.export_button).performClick();
        assertEquals(export.getString(R.string.file_export_done), closeDialog(export));
        assertTrue(export.isFinishing());
        // The file is looked for under Inventory/Export in external storage, named like the hint.
        File written = new File(Environment.getExternalStorageDirectory(), "Inventory/Export/" + defaultName);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(written).getDocumentElement();
        assertEquals(JobSteps.TOKEN, root.getElementsByTagName("token").item(0).getTextContent());
        NodeList codes = root.getElementsByTagName("code");
        List<String> exported = new ArrayList<>();
        for (int i = 0; i < codes.getLength(); i++) {
            exported.add(codes.item(i).getTextContent());
        }
        // Only the two scanned devices are exported, in scan order and in the padded six-digit
        // form.
        assertEquals(List.of("000101", "000102"), exported);
        // The descriptor check shows that the writer had closed the file by the time the export
        // reported done.
        assertFalse("the export left its file open", openInThisProcess(written));

        export = openExport(main).get();
        assertTrue(AppTestSupport.visibleTexts(export.findViewById(R.id.export_list)).contains(defaultName));
        ((EditText) export.findViewById(R.id.export_file)).setText(defaultName);
        export.findViewById(R.id.export_button).performClick();
        AppTestSupport.idle();
        AlertDialog existing = AppTestSupport.shownDialog();
        assertEquals(export.getString(R.string.dublicate_file_name),
                ((TextView) existing.findViewById(android.R.id.message)).getText().toString());
        // The file is deleted before confirming, so finding it afterwards proves the overwrite
        // really wrote it.
        written.delete();
        existing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(export.getString(R.string.file_export_done), closeDialog(export));
        assertTrue(written.exists());

        export = openExport(main).get();
        written.delete();
        JobSteps.tapFile(export, defaultName);
        assertEquals(export.getString(R.string.file_export_done), closeDialog(export));
        assertTrue(written.exists());

        // Closed while the export runs, the screen shows no result.
        ActivityController<ExportActivity> closing = openExport(main);
        ((EditText) closing.get().findViewById(R.id.export_file)).setText("closed.xml");
        closing.get().findViewById(R.id.export_button).performClick();
        // The half-second pause lets the export start before the screen is paused, stopped and
        // destroyed.
        AppTestSupport.sleep(500);
        closing.pause().stop().destroy();
        AppTestSupport.idle();
        // After the screen is destroyed during the export, no result dialog appears, even after
        // idling.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static boolean openInThisProcess(File file) throws Exception {
        // Each entry in /proc/self/fd is a symbolic link to something this process has open, so
        // the check works only where Linux procfs exists.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                // The file's real path is compared, so a link that reaches the same file through a
                // different path still counts.
                if (Files.isSymbolicLink(descriptor) && Files.readSymbolicLink(descriptor).equals(file.toPath().toRealPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ActivityController<ExportActivity> openExport(MainActivity main) {
        AppTestSupport.sleep(350);
        AppTestSupport.tapMenuItem(main, R.id.action_export_scanned);
        Intent started;
        // Other activities may have been started first, so started intents are taken in order
        // until the export screen's one turns up. Running out leaves null and fails the assertion.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && !ExportActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("Export did not open", started != null);
        ActivityController<ExportActivity> export = Robolectric.buildActivity(ExportActivity.class, started).setup();
        AppTestSupport.idle();
        return export;
    }

    /**
     * Waits for the export's message dialog, taps its OK and returns its message.
     */
    private static String closeDialog(ExportActivity export) {
        // Idling first delivers work already posted, and the wait then covers an export that is
        // still running.
        AppTestSupport.idle();
        AppTestSupport.waitFor("a message dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = AppTestSupport.shownDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Tapping OK dismisses the dialog, so the next step finds no stale dialog showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        return message;
    }
}
