/*
 * Runs the settings screen for scanner type, Bluetooth scanner and server URL, reading and writing
 * each value through the DatabaseEngine obtained from the host activity. Taps on the three
 * preferences are pushed into one PublishSubject and throttled, so a burst of taps runs one
 * handler, which opens Bluetooth discovery or a server URL dialog. Summaries and the scanner type
 * choices are rebuilt from stored values when the view is created and on every resume. The host
 * must implement IServiceLocator, and onViewCreated must run before any update method because it
 * sets the engine and preference fields.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.service.ScannerType;
import com.dalnora.internal.inventory.service.background.SyncAdapter;
import com.dalnora.internal.inventory.utils.FeatureUtils;
import com.dalnora.internal.inventory.utils.StringUtils;
import com.dalnora.internal.inventory.utils.WepoyUtils;
import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.ExternalScanner;
import com.ralbetix.bluetoothdevicediscoveryactivity.view.DeviceDiscoveryActivity;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Request code for the Bluetooth discovery activity; onActivityResult acts only on results
     * carrying it.
     */
    private static final int SCAN_ACTIVITY_REQUEST_CODE = 9874;
    /**
     * These keys must match the preference keys in the settings XML, because they are used both
     * with findPreference and as switch labels when dispatching taps.
     */
    private static final String SCANNER_TYPE_PREFERENCE = "scanner_type";
    private static final String BLUETOOTH_SCANNER_PREFERENCE = "bluetooth_scanner";
    private static final String SERVER_URL_PREFERENCE = "server_url";
    /**
     * Throttle window for preference taps, in milliseconds.
     */
    private static final long TAP_DELAY = 300L;

    public static SettingsFragment newInstance() {
        SettingsFragment settingsFragment = new SettingsFragment();
        FragmentTraits.setTitleIdToFragment(settingsFragment, R.string.settings_fragment_title);

        return settingsFragment;
    }

    private DatabaseEngine iDatabaseEngine;
    private IServiceLocator iServiceLocator;
    private ListPreference iScannerTypePreference;
    private Preference iBluetoothScannerPreference;
    private Preference iServerUrlPreference;
    /**
     * Starts as an empty disposable so onDestroyView can dispose it even when nothing was ever
     * subscribed.
     */
    private Disposable iClearFirebaseTokenSubscription = Disposables.empty();
    /**
     * Single channel for all preference taps: each click listener publishes into it, and the
     * throttled subscription dispatches by key.
     */
    private PublishSubject<Preference> iPreferencePublishSubject = PublishSubject.create();
    private Disposable iPreferencePublishSubscription = Disposables.empty();
    private AlertDialog iServerUrlDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with an IllegalArgumentException naming the context and the interface. Every
        // later step reaches the engine and the scanner factory through this locator.
        Preconditions.checkArgument(
                context instanceof IServiceLocator,
                "%s must implement %s", context, IServiceLocator.class);
        iServiceLocator = (IServiceLocator) context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before updateSettings below and before any tap is handled, since every
        // handler reads or writes this engine.
        iDatabaseEngine = iServiceLocator.getCurrentDatabaseEngine();

        // throttleFirst passes a tap and drops the rest for 300 ms after it. For example, taps at
        // 0, 100 and 350 ms run the handler for the 0 and 350 ms taps only.
        iPreferencePublishSubscription = iPreferencePublishSubject.throttleFirst(TAP_DELAY, TimeUnit.MILLISECONDS).subscribe(preference -> {
            switch (preference.getKey()) {
                case SCANNER_TYPE_PREFERENCE:
                    // The scanner type click listener is called with null, for which it returns
                    // false without publishing, so this branch cannot feed back into the subject.
                    iScannerTypePreference.getOnPreferenceClickListener().onPreferenceClick(null);
                    break;
                case BLUETOOTH_SCANNER_PREFERENCE:
                    iBluetoothScannerClickListener.onPreferenceClick(preference);
                    break;
                case SERVER_URL_PREFERENCE:
                    handleServerUrlClick(preference);
                    break;
            }
        });

        iScannerTypePreference = (ListPreference) findPreference(SCANNER_TYPE_PREFERENCE);
        iBluetoothScannerPreference = findPreference(BLUETOOTH_SCANNER_PREFERENCE);
        iServerUrlPreference = findPreference(SERVER_URL_PREFERENCE);

        updateSettings();

        iScannerTypePreference.setOnPreferenceChangeListener(iScannerTypeChangedListener);

        iScannerTypePreference.setOnPreferenceClickListener(preference -> {
            if (preference != null) {
                iPreferencePublishSubject.onNext(preference);
                return true;
            }
            return false;
        });
        iBluetoothScannerPreference.setOnPreferenceClickListener(preference -> {
            iPreferencePublishSubject.onNext(preference);
            return true;
        });
        iServerUrlPreference.setOnPreferenceClickListener(preference -> {
            iPreferencePublishSubject.onNext(preference);
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the summaries on return, for example after the discovery activity has stored a
        // new Bluetooth scanner.
        updateSettings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled discovery, or a result for another request code, leaves the stored scanner
        // unchanged.
        if (requestCode == SCAN_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("device")) {
                ExternalScanner scanner = bundle.getParcelable("device");
                // The chosen device's address and name are persisted first; then the external
                // scanner factory is closed.
                iDatabaseEngine.setBluetoothScanner(scanner.getAddress(), scanner.getScannerName());
                iServiceLocator.getExternalScannerFactory().close();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Dialogs are dismissed before the view goes away. Both subscriptions are then disposed,
        // so no throttled tap reaches the preferences of a destroyed view.
        dismissServerUrlDialog();

        iPreferencePublishSubscription.dispose();
        iClearFirebaseTokenSubscription.dispose();
        super.onDestroyView();
    }

    private void handleServerUrlClick(@NonNull Preference preference) {
        // inflate the layout
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.preference_dialog_edittext, getListView(), false);
        EditText serverUrlEditText = dialogView.findViewById(android.R.id.text1);
        serverUrlEditText.setText(iDatabaseEngine.getServerUrl());
        // Kept in a field so dismissServerUrlDialog can close the dialog when the view is
        // destroyed.
        iServerUrlDialog = new AlertDialog.Builder(getContext(), 0)
                .setTitle(iServerUrlPreference.getTitle())
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_prompt_device_comment_save_caption, (dialog, which) -> {
                    String serverUrl = serverUrlEditText.getText().toString();
                    // The token is cleared only when the entered URL differs from the stored one;
                    // saving an unchanged URL keeps it.
                    if (!serverUrl.equals(iDatabaseEngine.getServerUrl())) {
                        SyncAdapter.performClearToken();
                    }
                    // The summary follows the entered text, and an empty entry shows the default
                    // summary. The URL is stored after that.
                    updateServerUrlPreference(serverUrl);
                    iDatabaseEngine.setServerUrl(serverUrl);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Dismisses dialog fragments held by both the child and the activity fragment manager, and
     * the server URL dialog.
     */
    private void dismissServerUrlDialog() {
        clearChildFragmentManager();
        clearActivityFragmentManager();
        if (iServerUrlDialog != null) {
            iServerUrlDialog.dismiss();
            iServerUrlDialog = null;
        }
    }

    private void clearChildFragmentManager() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // dismissAllowingStateLoss is used because this runs from onDestroyView, which can
            // come after the state has been saved, when a plain dismiss would throw.
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    private void clearActivityFragmentManager() {
        // Same sweep over the fragment manager this fragment belongs to, so dialog fragments shown
        // there are closed as well.
        List<Fragment> fragments = getFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs when the user picks a scanner type. It stores the choice and refreshes the summary,
     * closes the external scanner factory unless Bluetooth was picked, and asks for camera
     * permission when Camera was picked. The Bluetooth scanner entry is enabled only for
     * Bluetooth, and returning true lets the ListPreference keep the new value.
     */
    private final Preference.OnPreferenceChangeListener iScannerTypeChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is the entry value string of the picked item, one of those left after
            // updateScannerTypePreference filtered the list.
            ScannerType type = ScannerType.from((String) newValue);
            iDatabaseEngine.setScannerType(type);
            updateScannerTypePreference(type);
            disposeExternalScannerIfNeeded(type);

            if (type == ScannerType.Camera) {
                requestCameraPermission();
            }
            if (type == ScannerType.Bluetooth) {
                iBluetoothScannerPreference.setEnabled(true);
            } else {
                iBluetoothScannerPreference.setEnabled(false);
            }
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener iBluetoothScannerClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ExternalScanner scanner = iDatabaseEngine.getBluetoothScanner();
            // An address of "-1" counts as no stored scanner, so discovery opens with an empty
            // selection; otherwise the stored scanner is preselected.
            List<ExternalScanner> selectedDevices = scanner.getAddress().equals("-1") ? Collections.emptyList() : Collections.singletonList(scanner);
            Intent intent = DeviceDiscoveryActivity.prepareIntent(getContext(), R.string.scanner_activity_title, selectedDevices);
            startActivityForResult(intent, SCAN_ACTIVITY_REQUEST_CODE);
            return true;
        }
    };

    /**
     * Reads all three stored values and writes them into the summaries; needs iDatabaseEngine and
     * the preference fields to be set.
     */
    private void updateSettings() {
        ScannerType scannerType = iDatabaseEngine.getScannerType();
        ExternalScanner bluetoothScanner = iDatabaseEngine.getBluetoothScanner();
        String serverUrl = iDatabaseEngine.getServerUrl();

        updateScannerTypePreference(scannerType);
        updateBluetoothScannerNamePreference(bluetoothScanner.getScannerName());
        updateServerUrlPreference(serverUrl);
    }

    private void updateScannerTypePreference(@NonNull ScannerType scannerType) {
        iScannerTypePreference.setSummary(getScannerTypeFormatted(scannerType));

        // Copied into ArrayLists because Arrays.asList gives a fixed-size list, whose remove would
        // throw.
        List<String> names = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.scanner_types)));
        List<String> values = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.scanner_types_values)));

        // Hide text input scanner type as a user option.
        int indexTextInput = values.indexOf(ScannerType.SCANNER_TYPES.get(ScannerType.TextInput));
        // Names and values are removed at the same index so the two lists stay paired entry for
        // entry.
        names.remove(indexTextInput);
        values.remove(indexTextInput);

        if (!FeatureUtils.isCameraSupported(getContext())) {
            // Each index is looked up again after earlier removals, because a removal shifts later
            // positions down by one. With TextInput at index 1, an entry at index 3 moves to index
            // 2.
            int indexCamera = values.indexOf(ScannerType.SCANNER_TYPES.get(ScannerType.Camera));
            names.remove(indexCamera);
            values.remove(indexCamera);
        }

        if (!FeatureUtils.isBluetoothSupported()) {
            int indexBluetooth = values.indexOf(ScannerType.SCANNER_TYPES.get(ScannerType.Bluetooth));
            names.remove(indexBluetooth);
            values.remove(indexBluetooth);
        }

        if(!WepoyUtils.isSupportedWepoyDevice()) {
            int indexWepoy = values.indexOf(ScannerType.SCANNER_TYPES.get(ScannerType.Wepoy));
            names.remove(indexWepoy);
            values.remove(indexWepoy);
        }

        updateDeviceTypePreferences(
                iScannerTypePreference,
                values.toArray(new String[values.size()]),
                names.toArray(new String[names.size()]));

        // An existing list value is left alone; only when the ListPreference has no value is it
        // seeded from the engine's scanner type.
        if (Strings.isNullOrEmpty(iScannerTypePreference.getValue())) {
            iScannerTypePreference.setValue(ScannerType.SCANNER_TYPES.get(scannerType));
        }

        if (scannerType == ScannerType.Bluetooth) {
            iBluetoothScannerPreference.setEnabled(true);
        } else {
            iBluetoothScannerPreference.setEnabled(false);
        }
    }

    private void updateDeviceTypePreferences(
            @NonNull ListPreference listPreference,
            @NonNull CharSequence[] values,
            @NonNull CharSequence[] names) {
        iScannerTypePreference.setEntryValues(values);
        iScannerTypePreference.setEntries(names);
    }

    private void requestCameraPermission() {
        if (!isCameraPermissionsGranted(getContext())) {
            // Asks only when the camera permission is missing; the answer arrives in
            // onRequestPermissionsResult with request code 0.
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
        }
    }

    private boolean isCameraPermissionsGranted(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateBluetoothScannerNamePreference(@Nullable String scannerName) {
        String summary = StringUtils.isNullOrEmpty(scannerName) ? getString(R.string.settings_bluetooth_scanner_id_summary) : scannerName;
        iBluetoothScannerPreference.setSummary(summary);
    }

    private void updateServerUrlPreference(@Nullable String serverUrl) {
        String summary = Strings.isNullOrEmpty(serverUrl) ? getString(R.string.settings_server_url_summary) : serverUrl;
        iServerUrlPreference.setSummary(summary);
    }

    @NonNull
    private String getScannerTypeFormatted(@NonNull ScannerType scannerType) {
        // Each named type maps to its own label; any other constant falls back to the generic
        // scanner type summary.
        switch (scannerType) {
            case Camera:
                return getString(R.string.settings_scanner_type_camera);
            case Wepoy:
                return getString(R.string.settings_scanner_type_wepoy);
            case Bluetooth:
                return getString(R.string.settings_scanner_type_bluetooth);
            case TextInput:
                return getString(R.string.settings_scanner_type_text_input);
            default:
                return getString(R.string.settings_scanner_type_summary);
        }
    }

    /**
     * Builds a Completable that, once subscribed, deletes the Firebase instance id and then
     * requests a token again, with the work on the IO scheduler.
     */
    private Completable refreshFirebaseToken() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter e) throws Exception {
                FirebaseInstanceId.getInstance().deleteInstanceId();
                FirebaseInstanceId.getInstance().getToken();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Any type other than Bluetooth closes the external scanner factory; choosing Bluetooth leaves
     * it open.
     */
    private void disposeExternalScannerIfNeeded(ScannerType type) {
        if (type != ScannerType.Bluetooth) {
            iServiceLocator.getExternalScannerFactory().close();
        }
    }
}
