/*
 * Lets a user scan a device code, fetch that device and then the location list from a server, and,
 * when someone holds the device, show it in a bottom panel where its status, note and location can
 * be edited and the hold released. Two child fragments are used: a scanner picked by the
 * database's scanner type, and a list of scanned devices. A lifecycle callback registered in
 * onCreate gives each child a listener before it attaches, so scans reach onBarcodeScanned and
 * note edits reach onDeviceCommentsChanged. iDevice is the single current device and iLocations
 * the last fetched locations; both go into the saved state and come back in onViewStateRestored.
 * Server calls run on the io scheduler, deliver on the main thread and are disposed in
 * onDestroyView.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.gui.adapters.DeviceStatusAdapter;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.service.ScannerType;
import com.dalnora.internal.inventory.service.network.TaskService;
import com.dalnora.internal.inventory.utils.DeviceUtils;
import com.dalnora.internal.inventory.utils.LocationUtils;
import com.ralbetix.multichildspinner.MultiChildAdapter;
import com.ralbetix.multichildspinner.Tree;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UnholdDeviceFragment extends BaseFragment {

    /**
     * Bundle keys for the current device and its location list; the restore side reads the list
     * only when the saved device is non-null.
     */
    private static final String DEVICE_KEY = "device";
    private static final String LOCATIONS_KEY = "locations";

    private Unbinder iUnbinder;

    @BindView(R.id.scan_bottom_panel) protected View iBottomPanelView;
    @BindView(R.id.device_location_spinner) protected Spinner iDeviceLocationSpinner;
    @BindView(R.id.unhold_button) protected Button iUnholdButton;
    @BindView(R.id.device_status_spinner) protected Spinner iDeviceStatusSpinner;

    /**
     * Set when the status-comment prompt is built and cleared by its dismiss listener, so a
     * non-null value means a prompt exists.
     */
    private AlertDialog iStatusChangeDialog;
    private IServiceLocator iServiceLocator;
    private DatabaseEngine iDatabase;
    private TaskService iTaskService;
    /**
     * Created with the fragment, so the listeners it hands out exist before any child attaches;
     * its method references keep this fragment as their receiver.
     */
    private final FragmentDependencyInjector iDependencyInjector = new FragmentDependencyInjector(
            this::onBarcodeScanned, this::onDeviceCommentsChanged);
    /**
     * These start as empty disposables so onDestroyView and requestDeviceRelease can dispose them
     * before any request was made.
     */
    private Disposable iUnholdTaskSubscription = Disposables.empty();
    private Disposable iGetDeviceSubscription = Disposables.empty();
    private Disposable iFetchLocations = Disposables.empty();
    private Device iDevice;
    /**
     * Final list that is cleared and refilled in place; updateDeviceLocations builds the tree for
     * both the spinner and the list child from it.
     */
    private final List<Location> iLocations = new ArrayList<>();
    /**
     * Non-null only while a loading dialog opened by displayLoading(true) is recorded.
     */
    private AlertDialog iProgressDialog;

    public static UnholdDeviceFragment newInstance() {
        UnholdDeviceFragment fragment = new UnholdDeviceFragment();
        FragmentTraits.setTitleIdToFragment(fragment, R.string.unhold_fragment_title);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must supply the database engine; any other context fails here with
        // IllegalArgumentException rather than later.
        Preconditions.checkArgument(context instanceof IServiceLocator, "%s must implement %s", context.getClass(),
                IServiceLocator.class);
        iServiceLocator = (IServiceLocator) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate so children restored from saved state during that call
        // are also caught; false limits it to direct children.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(iDependencyInjector, false);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unhold_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iDatabase = iServiceLocator.getCurrentDatabaseEngine();
        // Binding comes before the spinner setup below, which uses the bound fields.
        iUnbinder = ButterKnife.bind(this, view);
        ScannerType scannerType = iDatabase.getScannerType();
        // Children restored by the framework are kept unless the scanner no longer matches the
        // configured type or the list is missing; then both are replaced together.
        if (!isCorrectScanFragmentShown(scannerType) || !isDeviceFragmentExist()) {
            Fragment fragment = createScannerFragmentByScannerType(scannerType);
            UnholdDeviceListFragment listFragment = UnholdDeviceListFragment.newInstance();
            // commitNow makes both children exist synchronously, so getDevicesListFragment finds
            // the list in onViewStateRestored and every later call.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.scanner_container, fragment)
                    .replace(R.id.list_of_devices, listFragment)
                    .commitNow();
        }
        // The spinners of every new view get their adapter and listeners, kept children or not.
        iTaskService = new TaskService(getContext(), iDatabase);
        configureStatusSpinner();
        configureLocationsSpinner();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the device saved in onSaveInstanceState, which may be null, and shows it again
        // with the locations it was shown with.
        if (savedInstanceState != null && savedInstanceState.containsKey(DEVICE_KEY)) {
            iDevice = savedInstanceState.getParcelable(DEVICE_KEY);
            if (iDevice != null) {
                // updateDeviceLocations runs before showDeviceInBottomPanel because
                // showDeviceLocation looks the position up in the spinner adapter that only that
                // call installs.
                iLocations.addAll(savedInstanceState.getParcelableArrayList(LOCATIONS_KEY));
                updateDeviceLocations();
                showDeviceInBottomPanel(iDevice);
                getDevicesListFragment().notifyDeviceScanned(iDevice);
            }
        }
    }

    private boolean isDeviceFragmentExist() {
        return getChildFragmentManager().findFragmentById(R.id.list_of_devices) != null;
    }

    /**
     * True when the scanner slot holds the class createScannerFragmentByScannerType would create
     * for this type; an empty slot or an unlisted type gives false and forces a rebuild.
     */
    private boolean isCorrectScanFragmentShown(ScannerType scannerType) {
        Fragment scanFragment = getChildFragmentManager().findFragmentById(R.id.scanner_container);
        switch (scannerType) {
            case Bluetooth:
                return scanFragment instanceof ExternalScannerFragment;
            case Wepoy:
                return scanFragment instanceof WepoyScannerFragment;
            case Camera:
                return scanFragment instanceof CameraScannerFragment;
            case TextInput:
                return scanFragment instanceof TextInputScannerFragment;
            default:
                return false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // iDevice may be null here; onViewStateRestored checks for that before reading the
        // location list.
        outState.putParcelable(DEVICE_KEY, iDevice);
        outState.putParcelableArrayList(LOCATIONS_KEY, new ArrayList<>(iLocations));
    }

    @Override
    public void onDestroyView() {
        // Dialogs are closed and all three requests disposed before unbind, so their subscribers
        // are cut off before the bound views are cleared; iDevice is dropped with the view.
        hideStatusDialog();
        displayLoading(false);
        iDevice = null;
        iFetchLocations.dispose();
        iGetDeviceSubscription.dispose();
        iUnholdTaskSubscription.dispose();
        iUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getChildFragmentManager().unregisterFragmentLifecycleCallbacks(iDependencyInjector);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Drops the activity reference taken in onAttach.
        iServiceLocator = null;
        super.onDetach();
    }

    /**
     * Dismisses and forgets the status prompt; unlike dismissAnyDialog it also acts when the
     * dialog is not showing.
     */
    private void hideStatusDialog() {
        if (iStatusChangeDialog != null) {
            iStatusChangeDialog.dismiss();
            iStatusChangeDialog = null;
        }
    }

    @NonNull
    private UnholdDeviceListFragment getDevicesListFragment() {
        // Assumes the list child exists, which onViewCreated ensures with commitNow.
        return (UnholdDeviceListFragment) getChildFragmentManager().findFragmentById(R.id.list_of_devices);
    }

    /**
     * Checks run in order: a repeat of the current device's code gives a snackbar even if
     * malformed, then a format or length failure gives a toast, and only then is the device
     * fetched, followed by the location list; the device becomes current only if it has a holder.
     */
    private void onBarcodeScanned(@NonNull String barcode) {
        boolean invalidCode = !DeviceUtils.checkDeviceCodeValid(barcode);
        boolean barcodeWasScannedBefore = checkDeviceCode(barcode);
        // String.valueOf(Integer.MAX_VALUE) has 10 characters, so codes of 10 or more characters
        // are rejected: 123456789 passes, 1234567890 does not, and a nine-digit number always fits
        // the int parsed in createCaptionWithBarcodeAndName.
        boolean invalidLength = barcode.length() >= String.valueOf(Integer.MAX_VALUE).length();
        if (barcodeWasScannedBefore) {
            showSnackBar(getString(R.string.unhold_device_device_already_scanned_message));
        } else if (invalidCode || invalidLength) {
            Toast.makeText(getContext(), getString(R.string.scan_invalid_barcode_message), Toast.LENGTH_LONG)
                    .show();
        } else {
            // Non-cancelable loading dialog; success, error and the bad URL branch each close it
            // through displayLoading(false).
            displayLoading(true);
            try {
                // The locations are fetched after the device, and map passes the device through
                // unchanged; doOnSuccess sits after observeOn, so iLocations and the spinner
                // change on the main thread, even when the device turns out not to be held.
                iGetDeviceSubscription = iTaskService.getDevice(iDatabase.getAccessToken().getAccessToken(), barcode)
                        .subscribeOn(Schedulers.io())
                        .flatMap(device -> iTaskService.getLocations(iDatabase.getAccessToken().getAccessToken())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSuccess(locations -> {
                                    iLocations.clear();
                                    iLocations.addAll(locations);
                                    updateDeviceLocations();
                                })
                                .map(locations -> device))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(device -> {
                            displayLoading(false);
                            boolean onHold = checkDeviceHold(device);
                            if (onHold) {
                                // A pending status prompt belongs to the old device, so it is
                                // closed before the device changes.
                                dismissAnyDialog();

                                // A held device replaces the current one, so the old one leaves
                                // the list and the panel first.
                                if (iDevice != null) {
                                    // notify scanned device replaced  by new scanned device
                                    getDevicesListFragment().notifyDeviceRemoved(iDevice);
                                    iDevice = null;
                                    hideBottomPanel();
                                }

                                // The device is rebuilt with the fetched Location whose id equals
                                // its location id; if none matches, the location is set to null.
                                iDevice = new Device.Builder(device)
                                        .setLocation(FluentIterable.from(iLocations)
                                                .filter(location -> location.getId() == device.getLocationId())
                                                .first().orNull())
                                        .build();
                                showDeviceInBottomPanel(iDevice);
                                getDevicesListFragment().notifyDeviceScanned(iDevice);
                            } else {
                                // Fetched but not held: nothing becomes current, though the
                                // location list was still replaced above.
                                showSnackBar(getString(R.string.unhold_device_nobody_took_device_message));
                            }
                        }, this::handleError);
            } catch (MalformedURLException e) {
                // Reached synchronously before any subscription exists, so the loading dialog
                // opened above is closed here instead of in handleError.
                handleInvalidUrl();
            }
        }
    }

    /**
     * Only dismisses; the prompt's dismiss listener then clears iStatusChangeDialog and resets the
     * status spinner.
     */
    private void dismissAnyDialog() {
        if (iStatusChangeDialog != null && iStatusChangeDialog.isShowing()) {
            iStatusChangeDialog.dismiss();
        }
    }

    /**
     * Compares with the current device only, so a code scanned earlier and since released or
     * replaced counts as new.
     */
    private boolean checkDeviceCode(@NonNull String deviceCode) {
        return iDevice != null && deviceCode.equals(iDevice.getCode());
    }

    /**
     * A device counts as held when its holder is neither null nor empty.
     */
    private boolean checkDeviceHold(@NonNull Device device) {
        return !Strings.isNullOrEmpty(device.getHoldBy());
    }

    /**
     * Theme id 0 makes the builder use the context's default alert dialog theme; false acts only
     * when a dialog is recorded.
     */
    private void displayLoading(boolean show) {
        if (show) {
            iProgressDialog = new AlertDialog.Builder(getContext(), 0)
                    .setView(R.layout.dialog_progress_bar)
                    .setCancelable(false)
                    .show();
        } else if (iProgressDialog != null) {
            iProgressDialog.dismiss();
            iProgressDialog = null;
        }
    }

    /**
     * Called by the list child with the edited device; the new note reaches iDevice only on a code
     * match, so edits to other rows leave the current device as it is.
     */
    private void onDeviceCommentsChanged(@NonNull Device device, @NonNull String comments) {
        Device newDevice = new Device.Builder(device)
                .setNote(comments)
                .build();
        // update current device only
        if (iDevice != null && iDevice.getCode().equals(newDevice.getCode())) {
            iDevice = newDevice;
        }
    }

    @NonNull
    private Fragment createScannerFragmentByScannerType(@NonNull ScannerType scannerType) {
        // Mirrors the mapping checked in isCorrectScanFragmentShown; TextInput and any other value
        // share the default branch and get the text input scanner, labelled with the type's
        // display name.
        switch (scannerType) {
            case Bluetooth:
                return ExternalScannerFragment.newInstance();
            case Wepoy:
                return WepoyScannerFragment.newInstance();
            case Camera:
                return CameraScannerFragment.newInstance();
            default:
                return TextInputScannerFragment.newInstance(getScannerTypeFormatted(scannerType));
        }
    }

    /**
     * Only reached from the default branch above, so in practice TextInput or an unlisted type,
     * which falls back to the summary string.
     */
    private String getScannerTypeFormatted(@NonNull ScannerType scannerType) {
        switch (scannerType) {
            case Bluetooth:
                return getString(R.string.settings_scanner_type_bluetooth);
            case Wepoy:
                return getString(R.string.settings_scanner_type_wepoy);
            case Camera:
                return getString(R.string.settings_scanner_type_camera);
            case TextInput:
                return getString(R.string.settings_scanner_type_text_input);
            default:
                return getString(R.string.settings_scanner_type_summary);
        }
    }

    /**
     * Builds a fresh adapter each call; showDeviceStatus calls this again before every
     * programmatic selection, replacing adapter and listener each time.
     */
    private void configureStatusSpinner() {
        DeviceStatusAdapter adapter = DeviceStatusAdapter.createAdapter(getContext(),
                R.style.ThemeOverlay_ScanBottomPanel);
        iDeviceStatusSpinner.setAdapter(adapter);
        iDeviceStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Device.Status status = adapter.getStatusForPosition(position);
                // changeDeviceStatus ignores a status equal to the current one, so selecting the
                // current status does nothing.
                changeDeviceStatus(status);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void configureLocationsSpinner() {
        // Only the listener is set here; the adapter arrives later from updateDeviceLocations,
        // which is why it is looked up on each selection.
        iDeviceLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MultiChildAdapter adapter = (MultiChildAdapter) iDeviceLocationSpinner.getAdapter();
                Location location = (Location) adapter.getItem(position).getData();
                // With no device, or a location id equal to the device's, nothing changes;
                // otherwise the device takes the chosen Location, the list child is told and a
                // toast confirms.
                if (iDevice != null && location.getId() != iDevice.getLocationId()) {
                    iDevice = new Device.Builder(iDevice)
                            .setLocation(location)
                            .build();
                    getDevicesListFragment().notifyDeviceUpdated(iDevice);
                    Toast.makeText(getContext(), getString(R.string.location_saved), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * One tree built from iLocations feeds both the spinner and the list child; the spinner's
     * existing listener is detached only around setAdapter and then restored.
     */
    private void updateDeviceLocations() {
        Tree<Location> tree = LocationUtils.convertToTree(iLocations);
        AdapterView.OnItemSelectedListener listener = iDeviceLocationSpinner.getOnItemSelectedListener();
        iDeviceLocationSpinner.setOnItemSelectedListener(null);
        iDeviceLocationSpinner.setAdapter(new MultiChildAdapter(tree, false));
        iDeviceLocationSpinner.setOnItemSelectedListener(listener);
        getDevicesListFragment().setLocationsTree(tree);
    }

    /**
     * Example: with a null or empty note, picking Normal applies at once and updates the list;
     * picking another status, or any status while the note has text, opens the comment prompt, and
     * iDevice changes only if that prompt is saved.
     */
    private void changeDeviceStatus(@NonNull Device.Status status) {
        if (iDevice == null) {
            return;
        }
        if (iDevice.getStatus() == status) {
            return;
        }
        Device newDevice = new Device.Builder(iDevice)
                .setStatus(status)
                .build();
        if (Strings.isNullOrEmpty(iDevice.getNote()) && status == Device.Status.Normal) {
            iDevice = newDevice;
            getDevicesListFragment().notifyDeviceUpdated(iDevice);
        } else {
            promptDeviceStatusCommentAndSave(newDevice);
        }
    }

    /**
     * The prompt opens with the device's current note and the cursor at its end; Save is enabled
     * only while the text has a non-space character.
     */
    private void promptDeviceStatusCommentAndSave(@NonNull Device device) {
        View promptContent = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_prompt_device_comment, iDeviceStatusSpinner, false);
        EditText input = promptContent.findViewById(android.R.id.text1);
        input.setText(device.getNote());
        input.setSelection(device.getNote().length());
        TextWatcher watcher = prepareTextWatcher();
        input.addTextChangedListener(watcher);
        // Every way out ends in the dismiss listener, which detaches the watcher, clears the field
        // and reselects iDevice's status: after Save that is the new status, after Cancel or back
        // the old one, undoing the spinner choice.
        iStatusChangeDialog = new AlertDialog.Builder(getContext(), 0)
                .setTitle(createCaptionWithBarcodeAndName(device))
                .setView(promptContent)
                .setPositiveButton(R.string.dialog_prompt_device_comment_save_caption, (dialog, which) -> {
                    // Trimmed, so a note of "  worn  " is saved as "worn".
                    String enteredText = input.getText().toString().trim();
                    Device newDevice = new Device.Builder(device)
                            .setNote(enteredText)
                            .build();

                    getDevicesListFragment().notifyDeviceUpdated(newDevice);
                    iDevice = newDevice;
                })
                .setNegativeButton(R.string.dialog_prompt_device_comment_cancel_caption,
                        (dialog, which) -> showDeviceStatus(iDevice))
                .setOnCancelListener((d) -> showDeviceStatus(iDevice))
                .setOnDismissListener((d) -> {
                    input.removeTextChangedListener(watcher);
                    iStatusChangeDialog = null;
                    showDeviceStatus(iDevice);
                })
                .create();
        // The positive button exists only once the dialog is shown, so the first enable check runs
        // in the show listener; later checks come from the text watcher.
        iStatusChangeDialog.setOnShowListener(d -> enableChangeStatusDialogSaveButton(input.getText().toString()));
        iStatusChangeDialog.show();
    }

    private void enableChangeStatusDialogSaveButton(@NonNull String comments) {
        if (iStatusChangeDialog != null) {
            // All whitespace is removed before the emptiness check: "   " disables Save, " a "
            // enables it.
            String noSpacesComments = comments.replaceAll("\\s+", "");
            iStatusChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(!noSpacesComments.isEmpty());
        }
    }

    private TextWatcher prepareTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableChangeStatusDialogSaveButton(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    @NonNull
    private CharSequence createCaptionWithBarcodeAndName(@NonNull Device device) {
        // Pads the numeric code to six digits: code 42 and name Laptop give "000042 Laptop";
        // longer codes print in full, and Integer.valueOf throws NumberFormatException if the code
        // is not a decimal integer.
        return String.format(Locale.ENGLISH, "%06d %s", Integer.valueOf(device.getCode()), device.getName());
    }

    /**
     * The click listener captures this device for the dialog text, while the release sends
     * whatever iDevice is at confirmation; the negative choice opens the location spinner instead
     * of releasing.
     */
    private void showDeviceInBottomPanel(@NonNull Device device) {
        iBottomPanelView.setVisibility(View.VISIBLE);
        iUnholdButton.setOnClickListener(view -> new AlertDialog.Builder(requireContext())
                .setTitle(R.string.unhold_device_unhold_dialog_title)
                .setMessage(getString(R.string.unhold_device_unhold_dialog_message, device.getName()))
                .setPositiveButton(R.string.unhold_device_unhold_confirm,
                        (dialogInterface, i) -> requestDeviceRelease())
                .setNegativeButton(R.string.unhold_device_unhold_edit,
                        (dialogInterface, i) -> iDeviceLocationSpinner.performClick()).show());
        iUnholdButton.setSelected(true);
        // showDeviceLocation needs the location adapter already installed by
        // updateDeviceLocations.
        showDeviceStatus(device);
        showDeviceLocation(device.getLocation());
    }

    private void requestDeviceRelease() {
        try {
            // Any earlier release request is disposed first; doOnSubscribe runs on the thread that
            // calls subscribe, the main thread of the dialog click, so the loading dialog opens
            // before the request goes out.
            iUnholdTaskSubscription.dispose();
            iUnholdTaskSubscription = iTaskService.releaseDevice(
                    iDatabase.getAccessToken().getAccessToken(), iDevice)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> displayLoading(true))
                    .subscribe(() -> {
                            // The device leaves the list before iDevice is cleared, since
                            // notifyDeviceRemoved is given iDevice.
                            getDevicesListFragment().notifyDeviceRemoved(iDevice);
                            iDevice = null;
                            displayLoading(false);
                            hideBottomPanel();
                            showSnackBar(getString(R.string.unhold_device_device_unhold_message));
                    }, this::handleError);
        } catch (MalformedURLException e) {
            handleInvalidUrl();
        }
    }

    private void hideBottomPanel() {
        iBottomPanelView.setVisibility(View.GONE);
    }

    private void handleInvalidUrl() {
        displayLoading(false);
        showSnackBar(getString(R.string.sync_invalid_url));
    }

    private void handleError(Throwable throwable) {
        displayLoading(false);
        // An IllegalArgumentException from a request is reported as not found and every other
        // error as a network error; both first close the loading dialog.
        if (throwable instanceof IllegalArgumentException) {
            showSnackBar(getString(R.string.unhold_device_unhold_not_found));
        } else {
            showSnackBar(getString(R.string.new_session_server_import_network_error));
        }
    }

    private void showSnackBar(@NonNull String text) {
        // Requires the fragment's view; getView() returns null after onDestroyView.
        Snackbar.make(getView(), text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Reinstalls a fresh adapter and listener, then selects without animation.
     */
    private void showDeviceStatus(@NonNull Device.Status status) {
        configureStatusSpinner();
        DeviceStatusAdapter adapter = (DeviceStatusAdapter) iDeviceStatusSpinner.getAdapter();
        int pos = adapter.getPositionForStatus(status);
        iDeviceStatusSpinner.setSelection(pos, false);
    }

    private void showDeviceStatus(@Nullable Device device) {
        // With no current device, Normal is shown.
        Device.Status status = device != null ? device.getStatus() : Device.Status.Normal;
        showDeviceStatus(status);
    }

    /**
     * Looks the position up in the adapter set by updateDeviceLocations; the listener is detached
     * around this programmatic selection and put back after.
     */
    private void showDeviceLocation(@NonNull Location location) {
        MultiChildAdapter adapter = (MultiChildAdapter) iDeviceLocationSpinner.getAdapter();
        AdapterView.OnItemSelectedListener listener = iDeviceLocationSpinner.getOnItemSelectedListener();
        iDeviceLocationSpinner.setOnItemSelectedListener(null);
        iDeviceLocationSpinner.setSelection(adapter.getPositionOfItem(location));
        iDeviceLocationSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * Gives each direct child its listener in onFragmentPreAttached, before the child's own
     * onAttach: the list child gets the comments listener and any BaseScannerFragment the scan
     * listener. Being static, it reaches the outer fragment only through the two method
     * references.
     */
    private static class FragmentDependencyInjector extends FragmentManager.FragmentLifecycleCallbacks {

        private final TextInputScannerFragment.OnCodeScannedListener iInputScannerListener;
        private final UnholdDeviceListFragment.OnCommentsChangedListener iCommentsChangedListener;

        private FragmentDependencyInjector(@NonNull TextInputScannerFragment.OnCodeScannedListener scannerListener,
                                           @NonNull UnholdDeviceListFragment.OnCommentsChangedListener commentsChangedListener) {
            iInputScannerListener = scannerListener;
            iCommentsChangedListener = commentsChangedListener;
        }

        @Override
        public void onFragmentPreAttached(FragmentManager fragmentManager, Fragment fragment, Context context) {
            super.onFragmentPreAttached(fragmentManager, fragment, context);
            if (fragment instanceof UnholdDeviceListFragment) {
                ((UnholdDeviceListFragment) fragment).setOnCommentsChangedListener(iCommentsChangedListener);
            } else if (fragment instanceof BaseScannerFragment) {
                ((BaseScannerFragment) fragment).setOnCodeScannedListener(iInputScannerListener);
            }
        }
    }
}
