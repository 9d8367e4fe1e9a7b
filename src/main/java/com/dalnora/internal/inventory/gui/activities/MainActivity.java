/*
 * Hosts the navigation drawer and fragment container, and serves as the callback target and
 * service locator for the fragments it shows. onCreate binds the views and builds the database,
 * navigation, drawer, task and image helpers. It then registers back-stack and fragment lifecycle
 * listeners that keep the title, drawer mode and checked drawer item in step with the current
 * fragment. Drawer taps pass through a throttled PublishSubject into handleSelectedItem, which
 * either hands the item to MainNavigationController or opens Bluetooth scanner discovery. The
 * drawer header shows the account user name and an image; onDestroy releases what onCreate set up.
 */
package com.dalnora.internal.inventory.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.gui.ImageManager;
import com.dalnora.internal.inventory.gui.fragments.DevicesListFragment;
import com.dalnora.internal.inventory.gui.fragments.FragmentTraits;
import com.dalnora.internal.inventory.gui.fragments.NewImportFileSessionFragment;
import com.dalnora.internal.inventory.gui.fragments.NewImportServerSessionFragment;
import com.dalnora.internal.inventory.gui.fragments.ScanFragment;
import com.dalnora.internal.inventory.gui.fragments.UnholdDeviceListFragment;
import com.dalnora.internal.inventory.models.DataSourceType;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.scanner.ng.ExternalScannerConnectorFactory;
import com.dalnora.internal.inventory.service.ScannerType;
import com.dalnora.internal.inventory.service.background.AccountGeneral;
import com.dalnora.internal.inventory.service.network.TaskService;
import com.dalnora.internal.inventory.utils.KeyboardHelper;
import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.ExternalScanner;
import com.ralbetix.bluetoothdevicediscoveryactivity.view.DeviceDiscoveryActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Implements the callback interfaces of several fragments, so those fragments reach the database,
 * scanner factory, token, login, messages and navigation through this activity.
 */
public class MainActivity extends AppCompatActivity
        implements DevicesListFragment.OnCommentsChangedListener, IServiceLocator,
        UnholdDeviceListFragment.OnCommentsChangedListener, NewImportFileSessionFragment.OnImportCompletedFragmentListener,
        NewImportServerSessionFragment.OnChangeToFileImportTypeListener, NewImportFileSessionFragment.OnChangeToServerImportTypeListener,
        NewImportServerSessionFragment.OnImportSessionFragmentListener, ScanFragment.OnTaskFinishedListener,
        NewImportServerSessionFragment.INewTaskRequestLocator, MainNavigationController.LoginActivityStarter,
        NewImportFileSessionFragment.OnImportFileSessionFragmentListener {
    /**
     * Only SCAN_ACTIVITY_REQUEST_CODE is acted on in onActivityResult; a result for the login
     * request goes only to the superclass.
     */
    private static final int LOGIN_ACTIVITY_REQUEST_CODE = 5678;
    private static final int SCAN_ACTIVITY_REQUEST_CODE = 9874;

    /**
     * Milliseconds for throttleFirst: the first tap passes at once and any further taps in the
     * next 300 ms are dropped, so a double tap cannot navigate twice.
     */
    private static final int NAVIGATION_DEBOUNCE_TIME = 300;

    /**
     * ButterKnife.bind in onCreate fills these fields through MainActivity_ViewBinding, which
     * assigns them directly, so they cannot be private.
     */
    @BindView(R.id.toolbar)
    protected Toolbar iToolbar;
    @BindView(R.id.drawer_layout)
    protected DrawerLayout iDrawerLayout;
    @BindView(R.id.nav_view)
    protected NavigationView iNavigationView;
    @BindView(R.id.container)
    protected ViewGroup iContainer;

    /**
     * The helper fields below are all created in setupComponents during onCreate and are null
     * before that.
     */
    private MainNavigationController iNavigationController;
    private NavigationDrawerController iDrawerController;
    private DatabaseEngine iDatabase;
    private ExternalScannerConnectorFactory iExternalScannerFactory;
    private TaskService iTaskService;
    private ImageManager iImageManager;

    /**
     * Receives each drawer selection; onNavigationItemSelected feeds it and the throttled
     * subscription made in onCreate consumes it.
     */
    private PublishSubject<MenuItem> iNavigationPublisher = PublishSubject.create();
    /**
     * Starts as an empty disposable so onDestroy can dispose it even if it was never replaced.
     */
    private Disposable iNavigationSubscription = Disposables.empty();
    private Disposable iLoadingImageSubscription = Disposables.empty();

    /**
     * The null check skips work until the views are bound. Title, drawer mode and checked item are
     * refreshed in that order after each back-stack change.
     */
    private final FragmentManager.OnBackStackChangedListener iOnBackStackChangedListener = () -> {
        if (iDrawerLayout != null) {
            iNavigationController.updateTitleForCurrentFragment();
            iDrawerController.updateNavigationForCurrentFragment(FragmentTraits.NavigationType.NavigationDrawer);
            iNavigationController.updateNavigationDrawerItem(iNavigationView.getMenu());
        }
    };
    /**
     * onFragmentCreated calls iDrawerController without a null check, so it relies on
     * setupComponents having run before any fragment is created.
     */
    private final FragmentManager.FragmentLifecycleCallbacks iFragmentLifecycleListener =
            new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment f, @Nullable Bundle savedInstanceState) {
            super.onFragmentCreated(fm, f, savedInstanceState);
            iDrawerController.updateNavigationForCurrentFragment(FragmentTraits.NavigationType.NavigationDrawer);
        }

        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
            super.onFragmentStarted(fm, f);
            if (iDrawerLayout != null) {
                iNavigationController.updateTitleForCurrentFragment();
                iNavigationController.updateNavigationDrawerItem(iNavigationView.getMenu());
            }
        }
    };

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        ButterKnife.bind(this);

        // Subscribed before setupViews attaches the drawer listener that feeds the subject, so no
        // selection arrives before a subscriber exists.
        iNavigationSubscription = iNavigationPublisher
                .throttleFirst(NAVIGATION_DEBOUNCE_TIME, TimeUnit.MILLISECONDS)
                .subscribe(this::handleSelectedItem);

        // setupComponents must run before setupViews, because the drawer listeners use the
        // controllers and database it creates.
        setupComponents();
        setupViews();

        getSupportFragmentManager().addOnBackStackChangedListener(iOnBackStackChangedListener);
        // Passing false limits the callbacks to fragments of this manager and excludes their child
        // fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(iFragmentLifecycleListener, false);
        // false takes the slow path: the image cache is cleared when the network is up, the
        // account is reloaded from the server, and then the image is loaded.
        setupHeaderView(false);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only otherwise goes to the default back handling.
        if (iDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            iDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that getToken reads the extras of the new intent rather than the
        // old one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility depends on database contents, which may have changed while the activity was
        // in the background.
        updateNavigationItemsVisibility();

        iNavigationController.updateTitleForCurrentFragment();
        iDrawerController.updateNavigationForCurrentFragment(FragmentTraits.NavigationType.NavigationDrawer);
        iNavigationController.updateNavigationDrawerItem(iNavigationView.getMenu());

        setupHeaderView(true);
    }

    @Override
    protected void onDestroy() {
        // Disposes the navigation and image subscriptions, closes the scanner factory and
        // unregisters the fragment listeners taken in onCreate.
        iNavigationSubscription.dispose();
        disposeExternalScannerFactory();
        iTaskService = null;
        iImageManager = null;
        iLoadingImageSubscription.dispose();
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(iFragmentLifecycleListener);
        getSupportFragmentManager().removeOnBackStackChangedListener(iOnBackStackChangedListener);
        super.onDestroy();
    }

    //region Callbacks

    @Override
    public void onCommentsChanged(@NonNull Device device, @NonNull String comment) {
        // Writes the new comment under the device's barcode and keeps the device's current status.
        iDatabase.updateStatusAndCommentByBarcode(device.getCode(), device.getStatus(), comment);
    }

    @NonNull
    @Override
    public ExternalScannerConnectorFactory getExternalScannerFactory() {
        // Created on first request and reused after that; disposeExternalScannerFactory closes it
        // and drops the reference.
        if (iExternalScannerFactory == null) {
            iExternalScannerFactory = new ExternalScannerConnectorFactory(this, iDatabase);
        }
        return iExternalScannerFactory;
    }

    //endregion

    @NonNull
    @Override
    public DatabaseEngine getCurrentDatabaseEngine() {
        return iDatabase;
    }

    private void handleIntent(@NonNull Intent inIntent) {
        String lAction = inIntent.getAction();
        // A null action is mapped to "" because a switch on a null String throws
        // NullPointerException.
        switch (lAction == null ? "" : lAction) {
            case "com.dalnora.internal.inventory.action.notification.VIEW":
                // If the server import screen is already shown, it is asked to synchronize;
                // otherwise the app navigates to the new session item through the throttled
                // publisher.
                if (iNavigationController.getCurrentFragment()
                        instanceof NewImportServerSessionFragment) {
                    ((NewImportServerSessionFragment) iNavigationController.getCurrentFragment())
                            .provideSynchronization();
                    break;
                }
                onNavigationItemSelected(iNavigationView.getMenu().findItem(R.id.action_new_session));
                break;
            default:
                break;
        }
    }

    private void setupHeaderView(boolean inRefreshImage) {
        setHeaderImage(inRefreshImage);
    }

    private void setHeaderImage(boolean inRefreshImage) {
        // A navigation view without a header has nothing to fill, so the method returns early.
        if (iNavigationView.getHeaderCount() == 0) {
            return;
        }
        View lHeader = iNavigationView.getHeaderView(0);
        ImageView lImage = lHeader.findViewById(R.id.nav_header_image);
        TextView lName = lHeader.findViewById(R.id.nav_header_version);
        // Shows the stored user name at once; the name is set again after any refresh.
        lName.setText(iDatabase.getAccount().getUserName());

        if (lImage != null) {
            if (inRefreshImage) {
                iImageManager.loadImageAndCache(lImage);
                lName.setText(iDatabase.getAccount().getUserName());
            } else {
                // Clears the cache, then reloads the user, then updates the name on completion.
                // The image is loaded in both the success and error handlers, so a failed account
                // request still leaves the header with an image. The subscription is kept so
                // onDestroy can dispose it.
                iLoadingImageSubscription = iImageManager.clearCacheIfNetworkAvailable()
                        .concatWith(loadUser())
                        .doOnComplete(() -> lName.setText(iDatabase.getAccount().getUserName()))
                        .subscribe(
                                () -> iImageManager.loadImageAndCache(lImage),
                                e -> iImageManager.loadImageAndCache(lImage)
                        );
            }
        }
    }

    /**
     * Requests the account with the stored access token on the io scheduler and stores the result
     * on the main thread, dropping the value. A MalformedURLException thrown while building the
     * request becomes an error Completable, so the caller's error handler runs.
     */
    private Completable loadUser() {
        try {
            return iTaskService.requestAccount(iDatabase.getAccessToken().getAccessToken())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(iDatabase::setAccount)
                    .ignoreElement();
        } catch (MalformedURLException e) {
            return Completable.error(e);
        }
    }

    //region UI

    private void setupComponents() {
        // The database is created first because every helper below takes it. The navigation
        // controller gets the token through a supplier that turns a missing token extra into "".
        iDatabase = new DatabaseEngine(this);
        AccountGeneral.createSyncAccount(this);
        iNavigationController = new MainNavigationController(this, iDatabase,
                R.id.container, getIntent(), () -> Strings.nullToEmpty(getToken()));
        iDrawerController = new NavigationDrawerController(this,
                R.id.container, iToolbar, iDrawerLayout);
        iTaskService = new TaskService(this, iDatabase);
        iImageManager = new ImageManager(this, Glide.get(this), iDatabase);
    }

    private void setupViews() {
        // The listener returns false, so NavigationView does not check the item itself;
        // handleSelectedItem decides the check state after the throttle.
        iNavigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
        iDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View inDrawerView) {
                super.onDrawerOpened(inDrawerView);
                KeyboardHelper.hideSoftKeyboard(getCurrentFocus());
            }

            @Override
            public void onDrawerStateChanged(int inNewState) {
                super.onDrawerStateChanged(inNewState);
                // STATE_SETTLING is reached as the drawer starts animating, so item visibility and
                // the checked item are refreshed before the menu is seen.
                if (inNewState == DrawerLayout.STATE_SETTLING) {
                    updateNavigationItemsVisibility();
                    iNavigationController.updateNavigationDrawerItem(iNavigationView.getMenu());
                }
            }
        });
    }

    //endregion

    //region Destroy

    private void disposeExternalScannerFactory() {
        if (iExternalScannerFactory != null) {
            iExternalScannerFactory.close();
            iExternalScannerFactory = null;
        }
    }

    //endregion

    //region Navigation Item

    private boolean onNavigationItemSelected(@NonNull MenuItem inItem) {
        // Only queues the item; the subscription made in onCreate processes it after throttling.
        iNavigationPublisher.onNext(inItem);
        return false;
    }

    /**
     * processed is true only when MainNavigationController accepts the item; the Bluetooth item
     * and unknown ids always leave nothing checked.
     */
    private void handleSelectedItem(@NonNull MenuItem inItem) {
        boolean processed;

        switch (inItem.getItemId()) {
            case R.id.action_open_settings:
            case R.id.action_new_session:
            case R.id.action_open_about:
            case R.id.action_open_scanning:
            case R.id.action_open_devices:
            case R.id.action_unhold_device:
                processed = iNavigationController.onNavigationItemSelected(inItem);
                break;
            case R.id.action_choose_bluetooth_scanner:
                startDeviceDiscoveryActivity();
                processed = false;
                break;
            default:
                processed = false;
                break;
        }

        // Closes the drawer and unchecks every item, then checks the chosen one only if it was
        // processed. For example, picking the Bluetooth scanner item ends with no item checked.
        iDrawerLayout.closeDrawer(GravityCompat.START);
        clearNavigationDrawerSelection(iNavigationView.getMenu());
        inItem.setChecked(processed);
    }

    private void clearNavigationDrawerSelection(@NonNull Menu inMenu) {
        for (int i = 0; i < inMenu.size(); ++i) {
            inMenu.getItem(i).setChecked(false);
        }
    }

    private void updateNavigationItemsVisibility() {
        Menu lMenu = iNavigationView.getMenu();
        // Scanning and devices are shown only when the database holds at least one device. The
        // Bluetooth chooser is shown only when the scanner type is Bluetooth.
        boolean lIsItemsVisible = iDatabase.getAllDevices().size() > 0;
        lMenu.findItem(R.id.action_open_scanning).setVisible(lIsItemsVisible);
        lMenu.findItem(R.id.action_open_devices).setVisible(lIsItemsVisible);
        boolean lIsBluetoothBarcodeScannerSelected = iDatabase.getScannerType() == ScannerType.Bluetooth;
        lMenu.findItem(R.id.action_choose_bluetooth_scanner).setVisible(lIsBluetoothBarcodeScannerSelected);
    }

    private void startDeviceDiscoveryActivity() {
        ExternalScanner lScanner = iDatabase.getBluetoothScanner();
        // An address of "-1" means no scanner has been chosen yet
        Intent intent = DeviceDiscoveryActivity.prepareIntent(this, R.string.scanner_activity_title,
                lScanner.getAddress().equals("-1") ? Collections.emptyList()
                        : Collections.singletonList(lScanner));
        // The chosen scanner comes back in onActivityResult under SCAN_ACTIVITY_REQUEST_CODE.
        startActivityForResult(intent, SCAN_ACTIVITY_REQUEST_CODE);
    }

    //endregion

    //region Callbacks

    @Override
    public void onImportCompleted() {
        // Handled at once, not through the throttled publisher, so an import that completes
        // within 300 ms of a selection still opens Scanning.
        handleSelectedItem(iNavigationView.getMenu().findItem(R.id.action_open_scanning));
    }

    //endregion

    //region Callback

    @Override
    public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        // Other request codes, including the login request, get no handling beyond the superclass
        // call.
        switch (inRequestCode) {
            case SCAN_ACTIVITY_REQUEST_CODE:
                handleBluetoothScannerChoosingResultCode(inResultCode, inData);
                break;
        }
    }

    private void handleBluetoothScannerChoosingResultCode(int inResultCode, Intent inData) {
        // Acts only on RESULT_OK. A scanner in the "device" extra is stored by address and name,
        // and the shared factory is then closed. The header is refreshed even when no device was
        // returned.
        if (inResultCode == Activity.RESULT_OK) {
            Bundle lExtras = inData.getExtras();
            if (lExtras != null && lExtras.containsKey("device")) {
                ExternalScanner lScanner = lExtras.getParcelable("device");
                iDatabase.setBluetoothScanner(lScanner.getAddress(), lScanner.getScannerName());
                getExternalScannerFactory().close();
            }
            setupHeaderView(true);
        }
    }

    @Override
    public void onChangeToFileImportType() {
        // true switches to the file import fragment; onChangeToServerImportType passes false to
        // switch to the server import fragment.
        iNavigationController.switchImportFragment(true);
    }

    @Override
    public void onChangeToServerImportType() {
        iNavigationController.switchImportFragment(false);
    }

    //endregion

    //region OnTaskFinishedListener

    @Override
    public void onCurrentTaskFinished() {
        // Clears devices, locations and token, marks Server as the
        // data source and returns to the new session screen.
        iDatabase.replaceDevicesAndLocationsAndToken("",
                Collections.emptyList(), Collections.emptyList(), DataSourceType.Server);
        // Goes through the throttled publisher, so this navigation is dropped if another selection
        // was made within the previous 300 ms.
        onNavigationItemSelected(iNavigationView.getMenu().findItem(R.id.action_new_session));
    }

    //endregion

    //region MessageProvider

    @Override
    public void showMessage(@NonNull String inMessage) {
        // Shown on the fragment container for a short duration.
        Snackbar.make(iContainer, inMessage, Snackbar.LENGTH_SHORT)
                .show();
    }

    //endregion

    //region INewTaskRequestLocator

    @NonNull
    @Override
    public String getToken() {
        // Reads the "token" extra of the current intent, which onNewIntent and clearToken replace.
        return getIntent().getStringExtra("token");
    }

    @Override
    public void clearToken() {
        // Replaces the intent with one that has no extras, so getToken finds no token and the
        // navigation controller's supplier yields "".
        setIntent(new Intent());
    }

    @Override
    public void startLogin() {
        // LOGIN_ACTIVITY_REQUEST_CODE gets no handling of its own in onActivityResult.
        startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_ACTIVITY_REQUEST_CODE);
    }

    //endregion

    //region Navigation Drawer

    @Override
    public void hideNavigation() {
        // Delegates to the drawer controller; displayNavigation calls it to re-enable the drawer.
        iDrawerController.disableNavigation();
    }

    @Override
    public void displayNavigation() {
        iDrawerController.enableNavigationDrawer();
    }

    //endregion
}
