/*
 * Runs one inventory scanning screen. It hosts a scanner child chosen by the database's scanner
 * type and a devices list child, and hands both their callbacks through a lifecycle injector. Each
 * accepted barcode resolves to a stored or newly built Device, which becomes iDevice, is pushed to
 * the list and is shown in a bottom panel. The panel's status and location spinners write changes
 * back through DeviceWorker and DatabaseEngine, then notify the list. Menu actions sync or finish
 * the server task, or open export, depending on which token the database holds.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.gui.activities.ExportActivity;
import com.dalnora.internal.inventory.gui.adapters.DeviceStatusAdapter;
import com.dalnora.internal.inventory.models.DataSourceType;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.models.ServerTaskData;
import com.dalnora.internal.inventory.service.DeviceWorker;
import com.dalnora.internal.inventory.service.ScannerType;
import com.dalnora.internal.inventory.service.background.SyncAdapter;
import com.dalnora.internal.inventory.service.network.TaskService;
import com.dalnora.internal.inventory.utils.DeviceUtils;
import com.dalnora.internal.inventory.utils.LocationUtils;
import com.dalnora.internal.inventory.utils.NetworkUtils;
import com.dalnora.internal.inventory.utils.StringUtils;
import com.ralbetix.multichildspinner.MultiChildAdapter;
import com.ralbetix.multichildspinner.Tree;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ScanFragment extends BaseFragment {
    private static final String DEVICE_KEY = "device";

    @BindView(R.id.scan_bottom_panel)
    protected View iBottomPanelView;

    @BindView(R.id.device_name)
    protected TextView iDeviceName;

    @BindView(R.id.device_status_spinner)
    protected Spinner iDeviceStatusSpinner;

    @BindView(R.id.device_location_spinner)
    protected Spinner iDeviceLocationSpinner;

    private Unbinder iUnbinder;

    /**
     * Built at construction so it can be registered in onCreate; the method references bind this
     * instance, so scan and comment events from children land in onBarcodeScanned and
     * onDeviceCommentsChanged.
     */
    private final FragmentDependencyInjector iDependencyInjector =
            new FragmentDependencyInjector(this::onBarcodeScanned, this::onDeviceCommentsChanged);

    private IServiceLocator iServiceLocator;
    private OnTaskFinishedListener iTaskFinishedListener;
    private DatabaseEngine iDatabase;
    private DeviceWorker iDeviceWorker;
    private TaskService iTaskService;

    /**
     * Device currently shown in the bottom panel; null until the first accepted scan, cleared in
     * onDestroyView and carried across recreation through the saved state under DEVICE_KEY.
     */
    private Device iDevice;
    private AlertDialog iProgressDialog;
    /**
     * Non-null only while the comment prompt exists, because its dismiss listener resets the
     * field.
     */
    private AlertDialog iStatusChangeDialog;
    /**
     * Both disposables start empty so dispose() can be called before the first sync or finish
     * request.
     */
    private Disposable iSaveTaskDisposable = Disposables.empty();
    private Disposable iFinishTaskSubscription = Disposables.empty();

    public static ScanFragment newInstance() {
        ScanFragment fragment = new ScanFragment();
        FragmentTraits.setTitleIdToFragment(fragment, R.string.scan_fragment_title);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both interfaces; otherwise checkArgument throws
        // IllegalArgumentException during attach.
        Preconditions.checkArgument(context instanceof IServiceLocator, "%s must implement %s",
                context.getClass(), IServiceLocator.class);
        iServiceLocator = (IServiceLocator) context;

        Preconditions.checkArgument(context instanceof OnTaskFinishedListener, "%s must implement %s",
                context.getClass(), OnTaskFinishedListener.class);
        iTaskFinishedListener = (OnTaskFinishedListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate, which restores child fragments, so restored children
        // also get their listeners injected before they attach.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(iDependencyInjector, false);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Database, worker and task service are rebuilt for each new view from the locator's
        // current engine.
        iDatabase = iServiceLocator.getCurrentDatabaseEngine();
        iDeviceWorker = new DeviceWorker(iDatabase);
        iTaskService = new TaskService(requireContext(), iDatabase);

        // Views must be bound before the spinners are configured, since both configure methods
        // touch the bound spinners.
        iUnbinder = ButterKnife.bind(this, view);

        configureStatusSpinner();
        configureLocationsSpinner();

        ScannerType scannerType = iDatabase.getScannerType();
        // After recreation the restored children are kept when the scanner child still matches the
        // configured type and the list exists, so state is not lost by replacing them.
        if (isCorrectScanFragmentShown(scannerType) && isDeviceFragmentExist()) {
            return;
        }

        Fragment scannerFragment = createScannerFragmentByScannerType(scannerType);
        DevicesListFragment devices = DevicesListFragment.newInstance(true, false, true);
        // commitNow applies the transaction at once, so getDevicesListFragment can find the list
        // as soon as this method returns.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.scanner_container, scannerFragment)
                .replace(R.id.list_of_devices, devices)
                .commitNow();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores the device shown before recreation; the key is only present if
        // onSaveInstanceState ran.
        if (savedInstanceState != null && savedInstanceState.containsKey(DEVICE_KEY)) {
            iDevice = savedInstanceState.getParcelable(DEVICE_KEY);
        }
    }

    private IntentFilter prepareFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SyncAdapter.SYNC_STARTED_ACTION);
        filter.addAction(SyncAdapter.SYNC_SUCCESS_ACTION);
        filter.addAction(SyncAdapter.SYNC_FAILURE_ACTION);
        return filter;
    }

    private boolean isDeviceFragmentExist() {
        return getChildFragmentManager().findFragmentById(R.id.list_of_devices) != null;
    }

    /**
     * Returns false when no scanner child exists, because instanceof is false for null.
     */
    private boolean isCorrectScanFragmentShown(ScannerType type) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.scanner_container);
        switch (type) {
            case Bluetooth:
                return fragment instanceof ExternalScannerFragment;
            case Wepoy:
                return fragment instanceof WepoyScannerFragment;
            case Camera:
                return fragment instanceof CameraScannerFragment;
            case TextInput:
                return fragment instanceof TextInputScannerFragment;
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_scan, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        DataSourceType dataSourceType = getDataSourceType();

        MenuItem syncButton = menu.findItem(R.id.action_sync_scanned);
        MenuItem exportButton = menu.findItem(R.id.action_export_scanned);
        MenuItem finishButton = menu.findItem(R.id.action_finish_scanning);

        // Server tasks get sync and finish, file sessions get export; any other type leaves the
        // items as the menu resource inflated them.
        switch (dataSourceType) {
            case Server:
                finishButton.setVisible(true);
                syncButton.setVisible(true);
                exportButton.setVisible(false);
                break;
            case File:
                finishButton.setVisible(false);
                syncButton.setVisible(false);
                exportButton.setVisible(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sync_scanned:
                // Sync and export only run when at least one scanned device is stored; otherwise
                // isScannedDevicesExist shows a message and nothing starts.
                if (isScannedDevicesExist()) {
                    saveTaskOnServer();
                }
                return true;
            case R.id.action_finish_scanning:
                finishTask();
                return true;
            case R.id.action_export_scanned:
                if (isScannedDevicesExist()) {
                    startActivity(new Intent(getContext(), ExportActivity.class));
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(DEVICE_KEY, iDevice);
    }

    @Override
    public void onDestroyView() {
        // Dialogs are dismissed and subscriptions disposed before unbinding, so no pending
        // callback tries to show or hide dialogs after the view is gone.
        hideStatusDialog();
        hideProgressDialog();

        iDevice = null;
        iSaveTaskDisposable.dispose();
        iFinishTaskSubscription.dispose();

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
        // Drops the host references taken in onAttach so the detached fragment does not hold the
        // activity.
        iTaskFinishedListener = null;
        iServiceLocator = null;

        super.onDetach();
    }

    private void finishTask() {
        try {
            // A repeated tap cancels the earlier request before a new one starts. The status
            // update to Completed is concatenated, so it is subscribed only after synchronize
            // completes; a sync error skips it and reaches the error handler.
            iFinishTaskSubscription.dispose();
            iFinishTaskSubscription = synchronize()
                    .concatWith(iTaskService.updateTaskStatus(iDatabase.getTaskToken(), ServerTaskData.Status.Completed))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showProgressDialog())
                    .doOnComplete(this::hideProgressDialog)
                    .doOnError(error -> hideProgressDialog())
                    .subscribe(
                            () -> {
                                showSnackBar(getString(R.string.finish_task_success));
                                // The host is told the task is finished only after both the sync
                                // and the status update succeed.
                                iTaskFinishedListener.onCurrentTaskFinished();
                            },
                            error -> showSnackBar(getString(R.string.new_session_server_import_network_error))
                    );
        } catch (MalformedURLException e) {
            showSnackBar(getString(R.string.sync_invalid_url));
        }
    }

    /**
     * Each subscription registers its own receiver on the activity. The receiver ends the
     * Completable on the first success or failure broadcast, and is unregistered then or when the
     * subscription is disposed. "started" is ignored. The failure broadcast must carry a
     * Throwable under "sync_error".
     */
    private Completable synchronize() {
        // Nothing runs until subscription, so each subscriber gets its own receiver and its own
        // sync request.
        return Completable.create(emitter -> {
            // Without a network connection the Completable fails at once with an IOException, so
            // finishTask and saveTaskOnServer show their network error message.
            if (!NetworkUtils.checkNetworkState(getContext())) {
                emitter.onError(new IOException("No connection."));
            } else {
                final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        switch (action) {
                            case SyncAdapter.SYNC_STARTED_ACTION:
                                break;
                            case SyncAdapter.SYNC_FAILURE_ACTION:
                                emitter.onError((Throwable) intent.getSerializableExtra(SyncAdapter.ERROR_EXTRA));
                                break;
                            case SyncAdapter.SYNC_SUCCESS_ACTION:
                                emitter.onComplete();
                                break;
                        }
                    }
                };
                // The activity is captured once so the same context that registered the receiver
                // also unregisters it.
                final Context activity = requireActivity();
                activity.registerReceiver(syncReceiver, prepareFilter());
                // Unregistered once the sync ends or the subscription is disposed.
                emitter.setCancellable(() -> activity.unregisterReceiver(syncReceiver));
            }

            SyncAdapter.performSync();
        });
    }

    private void saveTaskOnServer() {
        iSaveTaskDisposable.dispose();
        // Unlike finishTask there is no subscribeOn, so receiver registration and performSync run
        // on the subscribing thread.
        iSaveTaskDisposable = synchronize()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showProgressDialog())
                .doOnComplete(this::hideProgressDialog)
                .doOnError(e -> hideProgressDialog())
                .subscribe(
                        () -> showSnackBar(getString(R.string.sync_success)),
                        e -> showSnackBar(getString(R.string.new_session_server_import_network_error))
                );
    }

    /**
     * Reads every scanned device from the database just to test for emptiness, and shows the
     * no-devices message when the list is empty.
     */
    private boolean isScannedDevicesExist() {
        List<Device> devices = iDatabase.getAllScannedDevices();

        if (devices.isEmpty()) {
            showSnackBar(getString(R.string.sync_no_scanned_devices));
            return false;
        }

        return true;
    }

    private void handleInvalidUrl() {
        hideProgressDialog();
        showSnackBar(getString(R.string.sync_invalid_url));
    }

    /**
     * Non-cancelable, so the user cannot dismiss it; it is closed only by hideProgressDialog when
     * the request completes, fails or the view is destroyed.
     */
    private void showProgressDialog() {
        iProgressDialog = new AlertDialog.Builder(getContext(), 0)
                .setView(R.layout.dialog_progress_bar)
                .setCancelable(false)
                .show();
        iProgressDialog.getWindow().setLayout(400, 200);
    }

    /**
     * Safe to call repeatedly: the null check makes later calls after the first no-ops.
     */
    private void hideProgressDialog() {
        if (iProgressDialog != null) {
            iProgressDialog.dismiss();
            iProgressDialog = null;
        }
    }

    private void hideStatusDialog() {
        if (iStatusChangeDialog != null) {
            iStatusChangeDialog.dismiss();
            iStatusChangeDialog = null;
        }
    }

    /**
     * All snack bar messages go through the host activity, so this requires the fragment to be
     * attached.
     */
    private void showSnackBar(@NonNull String message) {
        iTaskFinishedListener.showMessage(message);
    }

    @NonNull
    private DevicesListFragment getDevicesListFragment() {
        // Relies on onViewCreated having placed the list in list_of_devices before any caller
        // runs.
        return (DevicesListFragment) getChildFragmentManager().findFragmentById(R.id.list_of_devices);
    }

    private void onBarcodeScanned(@NonNull String barcode) {
        // String.valueOf(Integer.MAX_VALUE) is "2147483647", ten characters, so codes of ten or
        // more characters are rejected; a nine-digit code still fits an int when parsed for the
        // dialog caption.
        if (barcode.length() >= String.valueOf(Integer.MAX_VALUE).length() || !DeviceUtils.checkDeviceCodeValid(barcode)) {
            Toast.makeText(getContext(), getString(R.string.scan_invalid_barcode_message), Toast.LENGTH_LONG).show();
            return;
        }

        // A new scan closes any open comment prompt so it cannot save against the device being
        // replaced.
        dismissAnyDialog();

        Device device = iDeviceWorker.getDeviceByCode(barcode);
        DevicesListFragment listFragment = getDevicesListFragment();
        boolean added = true;
        // A known device is marked scanned and read back so the list and panel see its stored
        // scanned state. An unknown code gets a placeholder device named as unknown, stamped with
        // the current time, taking the previous panel device's location or else the parent of the
        // list's selected location.
        if (device != null) {
            added = false;
            iDeviceWorker.setDeviceAsScanned(device.getCode());
            device = iDeviceWorker.getDeviceByCode(barcode);
        } else {
            Tree<Location> locationTree = LocationUtils.convertToTree(iDeviceWorker.getAllLocations());
            Location selectedLocation = getParentLocation(locationTree, listFragment.getCurrentSelectedLocation());
            boolean isCurrentDeviceSame = iDevice != null && iDevice.getCode().equals(barcode);
            device = new Device.Builder(barcode, getString(R.string.unknown_device_name))
                    .setDeviceScanned(System.currentTimeMillis())
                    .setLocation(iDevice != null ? iDevice.getLocation() : selectedLocation)
                    .build();
            // The placeholder is written to the database here only when the same code was shown
            // just before, i.e. scanned twice in a row; otherwise it is saved later by
            // saveDeviceIfNeeded when the user edits it.
            if (isCurrentDeviceSame) {
                iDatabase.addAllDevices(Collections.singletonList(device));
            }
        }

        // The previously shown device is removed from the list before the new one is reported.
        if (iDevice != null) {
            listFragment.notifyDeviceRemoved(iDevice);
        }

        boolean scanned = listFragment.notifyDeviceScanned(device, added);

        // The name turns white only for a known device the list reports as scanned; unknown codes
        // are always shown in red.
        showDeviceInBottomPanel(device, !added && scanned);
        iDevice = device;
    }

    private void dismissAnyDialog() {
        // dismiss() fires the dismiss listener, which removes the text watcher and clears
        // iStatusChangeDialog.
        if (iStatusChangeDialog != null && iStatusChangeDialog.isShowing()) {
            iStatusChangeDialog.dismiss();
        }
    }

    /**
     * Returns the second entry of the location's full path in the tree, so the path must hold at
     * least two entries or get(1) throws IndexOutOfBoundsException.
     */
    private Location getParentLocation(Tree<Location> tree, Location location) {
        List<Location> parents = tree.getNodeFullPath(location);
        return parents.get(1);
    }

    /**
     * Called by the devices list through the injector. The panel copy is replaced only when the
     * edited device is the one currently shown, keeping later status and location edits based on
     * the new note.
     */
    private void onDeviceCommentsChanged(@NonNull Device device, @NonNull String comment) {
        Device newDevice = updateDeviceComments(device, comment);

        if (iDevice != null && iDevice.getCode().equals(newDevice.getCode())) {
            iDevice = newDevice;
        }
    }

    @NonNull
    private Fragment createScannerFragmentByScannerType(@NonNull ScannerType scannerType) {
        // Every type other than Bluetooth, Wepoy and Camera falls through to text input, which
        // receives the type's display label.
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
     * Selecting an item by hand calls changeDeviceStatus; programmatic selections go through
     * showDeviceStatus, which detaches this listener first.
     */
    private void configureStatusSpinner() {
        final DeviceStatusAdapter adapter = DeviceStatusAdapter.createAdapter(getContext(), R.style.ThemeOverlay_ScanBottomPanel);
        iDeviceStatusSpinner.setAdapter(adapter);

        iDeviceStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Device.Status newStatus = adapter.getStatusForPosition(position);
                changeDeviceStatus(newStatus);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void configureLocationsSpinner() {
        iDeviceLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MultiChildAdapter nestingAdapter = (MultiChildAdapter) iDeviceLocationSpinner.getAdapter();
                long locationId = ((Location) nestingAdapter.getItem(position).getData()).getId();
                // Ignores selections when no device is shown or the location is unchanged, so
                // refreshing the spinner does not save anything.
                if (iDevice == null || iDevice.getLocationId() == locationId) {
                    return;
                }

                iDevice = updateDeviceLocation(iDevice, locationId);
                getDevicesListFragment().notifyDeviceUpdated(iDevice);
                Toast.makeText(getContext(), getString(R.string.location_saved),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The listener is detached while the adapter is set and then reattached, so installing the
        // adapter does not run the save handler.
        Tree<Location> locationTree = LocationUtils.convertToTree(iDatabase.getAllLocations());
        AdapterView.OnItemSelectedListener listener = iDeviceLocationSpinner.getOnItemSelectedListener();
        iDeviceLocationSpinner.setOnItemSelectedListener(null);
        iDeviceLocationSpinner.setAdapter(new MultiChildAdapter(locationTree, false));
        iDeviceLocationSpinner.setOnItemSelectedListener(listener);
    }

    private void changeDeviceStatus(@NonNull Device.Status status) {
        if (iDevice == null) {
            return;
        }

        // Selecting the status the device already has does nothing.
        if (iDevice.getStatus() == status) {
            return;
        }

        Device newDevice = new Device.Builder(iDevice).setStatus(status).build();
        // A comment is required when the device already has a note or the new status is not
        // Normal. For example, Normal with no note changed to another status opens the prompt,
        // while returning to Normal with an empty note saves directly.
        if (!Strings.isNullOrEmpty(iDevice.getNote()) || status != Device.Status.Normal) {
            promptDeviceStatusCommentAndSave(newDevice);
        } else {
            if (iDeviceWorker.updateDeviceStatus(newDevice.getCode(), status)) {
                iDevice = newDevice;
                getDevicesListFragment().notifyDeviceUpdated(iDevice);
            } else {
                // On a failed update the spinner is reset to the stored status without firing the
                // listener.
                showDeviceStatus(iDevice.getStatus());
            }
        }
    }

    private void promptDeviceStatusCommentAndSave(@NonNull Device device) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_prompt_device_comment, iDeviceStatusSpinner, false);

        // Prefilled with the current note and cursor placed at its end, so getNote() must not
        // return null here.
        EditText commentEditText = view.findViewById(android.R.id.text1);
        commentEditText.setText(iDevice.getNote());
        commentEditText.setSelection(iDevice.getNote().length());

        TextWatcher listener = prepareTextWatcher();
        commentEditText.addTextChangedListener(listener);

        // Save and Cancel decide the outcome; cancel and back restore the spinner to iDevice's
        // status so the spinner matches what is stored.
        iStatusChangeDialog = new AlertDialog.Builder(getContext(), 0)
                .setTitle(createCaptionWithBarcodeAndName(device))
                .setView(view)
                .setPositiveButton(R.string.dialog_prompt_device_comment_save_caption, (dialog, which) -> {
                    String comment = commentEditText.getText().toString().trim();
                    saveDeviceStatusAndComment(device, comment);
                })
                .setNegativeButton(R.string.dialog_prompt_device_comment_cancel_caption, (dialog, which) -> showDeviceStatus(iDevice))
                .setOnCancelListener(dialog -> showDeviceStatus(iDevice))
                .setOnDismissListener(dialog -> {
                    commentEditText.removeTextChangedListener(listener);
                    iStatusChangeDialog = null;
                })
                .create();
        // The positive button only exists once the dialog is shown, so the save button's initial
        // enabled state is set in the show listener, e.g. disabled when the prefilled note is
        // empty.
        iStatusChangeDialog.setOnShowListener(
                dialog -> enableChangeStatusDialogSaveButton(commentEditText.getText().toString())
        );

        iStatusChangeDialog.show();
    }

    private void enableChangeStatusDialogSaveButton(@NonNull String value) {
        // The null check matters because the dismiss listener clears the field while the watcher
        // may still fire. An entry of "  " strips to "" and keeps Save disabled.
        if (iStatusChangeDialog != null) {
            // Handle cases when user enters whitespaces only.
            String requiredText = value.replaceAll("\\s+", "");
            // Enable or disable save button based on entered value.
            iStatusChangeDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(!requiredText.isEmpty());
        }
    }

    private TextWatcher prepareTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the save button on each edit of the comment text.
                enableChangeStatusDialogSaveButton(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    @NonNull
    private CharSequence createCaptionWithBarcodeAndName(@NonNull Device device) {
        // The code is parsed as an int and zero-padded to six digits, e.g. code "42" and name
        // "Printer" give "000042 Printer".
        return String.format(Locale.ENGLISH, "%06d %s", Integer.valueOf(device.getCode()), device.getName());
    }

    private void saveDeviceStatusAndComment(@NonNull Device device, @NonNull String comment) {
        // Inserts a placeholder device first if it was never stored, so the updates below have a
        // row to change. With &&, the comment is written only if the status update succeeds.
        saveDeviceIfNeeded(device);
        Device newDevice = new Device.Builder(device).setNote(comment).build();

        if (iDeviceWorker.updateDeviceStatus(newDevice.getCode(), newDevice.getStatus())
                && iDeviceWorker.updateDeviceComment(newDevice.getCode(), comment)) {
            iDevice = newDevice;
            getDevicesListFragment().notifyDeviceUpdated(iDevice);
        } else {
            // On failure the spinner returns to the last accepted device's status.
            showDeviceStatus(iDevice);
        }
    }

    @NonNull
    private Device updateDeviceComments(@NonNull Device device, @NonNull String comment) {
        // The rebuilt device starts from the stored copy, but the comparison uses the incoming
        // note; when the note is unchanged the argument is returned as given.
        Device savedDevice = saveDeviceIfNeeded(device);

        if (!device.getNote().equals(comment)) {
            device = new Device.Builder(savedDevice).setNote(comment).build();

            iDeviceWorker.updateDeviceComment(device.getCode(), comment);
        }

        return device;
    }

    /**
     * Returns the stored copy when one exists; otherwise inserts the given device and returns it
     * unchanged.
     */
    private Device saveDeviceIfNeeded(Device device) {
        Device deviceFromDb = iDatabase.getDeviceByCode(device.getCode());
        if (deviceFromDb == null) {
            iDatabase.addAllDevices(Collections.singletonList(device));
        } else {
            return deviceFromDb;
        }

        return device;
    }

    @NonNull
    private Device updateDeviceLocation(@NonNull Device device, long newLocationId) {
        // Ensures the device row exists before its location is updated; the new Location is loaded
        // by id so the returned device carries the full object.
        saveDeviceIfNeeded(device);
        Location newLocation = iDatabase.getLocationById(newLocationId);
        if (device.getLocationId() != newLocationId) {
            device = new Device.Builder(device).setLocation(newLocation).build();

            iDeviceWorker.updateDeviceLocation(device.getCode(), newLocationId);
        }

        return device;
    }

    private void showDeviceInBottomPanel(@NonNull Device device, boolean success) {
        iBottomPanelView.setVisibility(View.VISIBLE);
        iDeviceName.setTextColor(success ? Color.WHITE : Color.RED);
        // The panel shows the code as rebuilt by DeviceUtils rather than the raw stored code.
        iDeviceName.setText(DeviceUtils.recreateDeviceCode(device.getCode()));
        iDeviceName.setSelected(true);

        showDeviceStatus(device);
        showDeviceLocation(device.getLocation());
    }

    private void showDeviceStatus(@NonNull Device.Status status) {
        // The listener is removed around setSelection so showing a status never triggers
        // changeDeviceStatus; passing false skips the selection animation.
        AdapterView.OnItemSelectedListener listener = iDeviceStatusSpinner.getOnItemSelectedListener();
        iDeviceStatusSpinner.setOnItemSelectedListener(null);
        DeviceStatusAdapter adapter = (DeviceStatusAdapter) iDeviceStatusSpinner.getAdapter();
        int position = adapter.getPositionForStatus(status);
        iDeviceStatusSpinner.setSelection(position, false);
        iDeviceStatusSpinner.setOnItemSelectedListener(listener);
    }

    private void showDeviceStatus(@Nullable Device device) {
        // A null device shows Normal, which the dialog handlers rely on when no device is current.
        Device.Status status = device != null ? device.getStatus() : Device.Status.Normal;
        showDeviceStatus(status);
    }

    private void showDeviceLocation(@NonNull Location location) {
        // Same detach-select-reattach pattern as for status, so showing a location never calls
        // updateDeviceLocation.
        MultiChildAdapter adapter = (MultiChildAdapter) iDeviceLocationSpinner.getAdapter();
        AdapterView.OnItemSelectedListener listener = iDeviceLocationSpinner.getOnItemSelectedListener();
        iDeviceLocationSpinner.setOnItemSelectedListener(null);
        iDeviceLocationSpinner.setSelection(adapter.getPositionOfItem(location));
        iDeviceLocationSpinner.setOnItemSelectedListener(listener);
    }

    @NonNull
    private DataSourceType getDataSourceType() {
        // The file token wins when both tokens are present; when neither is present checkArgument
        // throws IllegalArgumentException while the menu is being prepared.
        boolean isFileTokenAvailable = !StringUtils.isNullOrEmpty(iDatabase.getFileToken());
        boolean isTaskTokenAvailable = !StringUtils.isNullOrEmpty(iDatabase.getTaskToken());
        Preconditions.checkArgument(isFileTokenAvailable || isTaskTokenAvailable);
        return isFileTokenAvailable ? DataSourceType.File : DataSourceType.Server;
    }

    /**
     * Implemented by the host activity, which onAttach checks; it reports task completion and
     * shows every message this fragment produces.
     */
    public interface OnTaskFinishedListener {
        void onCurrentTaskFinished();

        void showMessage(@NonNull String message);
    }

    /**
     * Injects the parent's callbacks into child fragments as they attach, so restored and newly
     * added children are wired the same way.
     */
    private static class FragmentDependencyInjector extends FragmentManager.FragmentLifecycleCallbacks {
        private final TextInputScannerFragment.OnCodeScannedListener iInputScannerListener;
        private final DevicesListFragment.OnCommentsChangedListener iCommentsChangedListener;

        private FragmentDependencyInjector(@NonNull TextInputScannerFragment.OnCodeScannedListener inputScannerListener,
                                           @NonNull DevicesListFragment.OnCommentsChangedListener commentsChangedListener) {
            iInputScannerListener = inputScannerListener;
            iCommentsChangedListener = commentsChangedListener;
        }

        /**
         * Runs before the child's own onAttach, so the listener is in place before the child can
         * report anything. Any BaseScannerFragment, not only text input, gets the barcode
         * callback.
         */
        @Override
        public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
            super.onFragmentPreAttached(fm, f, context);

            if (f instanceof DevicesListFragment) {
                ((DevicesListFragment) f).setOnCommentsChangedListener(iCommentsChangedListener);
            } else if (f instanceof BaseScannerFragment) {
                ((BaseScannerFragment) f).setOnCodeScannedListener(iInputScannerListener);
            }
        }
    }
}
