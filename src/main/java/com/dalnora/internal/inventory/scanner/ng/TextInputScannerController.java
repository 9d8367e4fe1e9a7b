/*
 * Turns a text field and a button into a barcode source. The keyboard's Done action or a button
 * press submits the field's current text through notifyListener, which drops a repeat of the last
 * barcode within its time window. Pause and resume only toggle the views' enabled state.
 */
package com.dalnora.internal.inventory.scanner.ng;

import android.support.annotation.NonNull;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.dalnora.internal.inventory.utils.KeyboardHelper;

public final class TextInputScannerController extends AbstractScannerController {
    private EditText iInputField;
    private Button   iScanButton;

    public TextInputScannerController(@NonNull EditText aInputField,
                                      @NonNull Button aScanButton) {
        iInputField = aInputField;
        iScanButton = aScanButton;

        // The listeners are attached once, here in the constructor.
        setupListeners();
    }

    @Override
    public void
    pauseScanner() {
        iInputField.setEnabled(false);
        iScanButton.setEnabled(false);
    }

    @Override
    public void
    resumeScanner() {
        iInputField.setEnabled(true);
        iScanButton.setEnabled(true);
    }

    @Override
    public void
    close() {
        super.close();

        // release references to the views
        iInputField = null;
        iScanButton = null;
    }

    private void
    setupListeners() {
        iInputField.setOnEditorActionListener((textView, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE: {
                    textView.clearFocus();
                    KeyboardHelper.hideSoftKeyboard(textView);

                    // The text is passed as is, including an empty string, and the field is not
                    // cleared.
                    notifyListener(iInputField.getText().toString());
                    break;
                }
            }

            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        });

        iScanButton.setOnClickListener(view -> notifyListener(iInputField.getText().toString()));
    }
}
