/*
 * Types each name into the export screen and checks the message of the alert that answers it. Each
 * alert is closed with OK, except the existing-name question, which gets the negative button so
 * nothing is overwritten.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnora.internal.inventory.gui.activities.ExportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Which names the export screen accepts: .txt or .xml exactly, and an existing name only after
 * asking.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportNameRulesTest {

    /** Each name is typed into a newly opened export screen, as a successful export closes it. */
    @Test
    public void onlyTxtAndXmlNamesAreWrittenAndAnExistingNameAsksFirst() throws Exception {
        AppTestSupport.prepareHost();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        String wrong = export.getString(R.string.wrong_extension);
        String done = export.getString(R.string.file_export_done);
        String exists = export.getString(R.string.dublicate_file_name);

        // Extensions are matched exactly and case-sensitively, so a.TXT, a.txt.bak and a.xmlx are
        // refused while A.txt is written beside a.txt. The last a.txt was written earlier in the
        // loop, so it draws the existing-name question.
        String[][] cases = {{"a.TXT", wrong}, {"a.", wrong}, {"report", wrong}, {"a.txt.bak", wrong},
                {"a.xmlx", wrong}, {"a.txt", done}, {"b.xml", done}, {"A.txt", done}, {"a.txt", exists}};
        for (String[] name : cases) {
            export = Robolectric.buildActivity(ExportActivity.class).setup().get();
            ((EditText) export.findViewById(R.id.export_file)).setText(name[0]);
            export.findViewById(R.id.export_button).performClick();
            AppTestSupport.idle();
            // The answer arrives after the click, so the loop waits until an AlertDialog is the
            // latest dialog and is showing.
            AppTestSupport.waitFor("the answer to " + name[0], () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(name[0], name[1], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Only the existing-name case is declined, and every other message is dismissed with
            // OK.
            dialog.getButton(name[1].equals(exists) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            AppTestSupport.idle();
        }
    }
}
