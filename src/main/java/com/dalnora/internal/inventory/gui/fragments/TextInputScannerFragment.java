/*
 * Lets a user type a code and passes it on as a scanned barcode. onViewCreated binds the layout's
 * views, builds a TextInputScannerController over the code field and scan button, and registers
 * this fragment as its listener. Resume and pause are forwarded to the controller, and
 * onDestroyView detaches and closes it before the views are unbound. Each barcode the controller
 * reports goes straight to iListener.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.scanner.ng.IOnBarcodeScannedListener;
import com.dalnora.internal.inventory.scanner.ng.IScannerController;
import com.dalnora.internal.inventory.scanner.ng.TextInputScannerController;

public class TextInputScannerFragment extends BaseScannerFragment implements IOnBarcodeScannedListener {

    private static final String TITLE_ARGUMENT = "title";

    @BindView(R.id.serial_text)
    protected EditText iCodeText;
    @BindView(R.id.scanner_type)
    protected TextView iScannerTypeTitleText;
    @BindView(R.id.scan_button)
    protected Button iScanButton;

    private IScannerController iController;
    private Unbinder iUnbinder;

    public interface OnCodeScannedListener {
        void onScanned(@NonNull final String barcode);
    }

    /**
     * The title goes into the arguments bundle so it survives fragment recreation; setupView reads
     * it back.
     */
    public static TextInputScannerFragment newInstance(@NonNull final String title) {
        final Bundle arguments = new Bundle();
        arguments.putString(TITLE_ARGUMENT, title);

        final TextInputScannerFragment fragment = new TextInputScannerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_input, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iUnbinder = ButterKnife.bind(this, view);

        // The controller needs the bound views, so it is created only after ButterKnife.bind has
        // filled them.
        iController = new TextInputScannerController(iCodeText, iScanButton);
        iController.setScannerListener(this);

        setupView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        iController.resumeScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        iController.pauseScanner();
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared and the controller closed before unbind nulls the views the
        // controller was built with.
        iController.setScannerListener(null);
        iController.close();
        iController = null;
        iUnbinder.unbind();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so later scans are no longer forwarded to the detached host.
        iListener = null;
    }

    private void setupView(final View view) {
        // A fragment created without the title argument keeps the layout's own title text.
        if (getArguments().containsKey(TITLE_ARGUMENT)) {
            iScannerTypeTitleText.setText(getArguments().getString(TITLE_ARGUMENT));
        }
    }

    @Override
    public void onBarcodeScanned(@NonNull String barcode) {
        iListener.onScanned(barcode);
    }
}
