/*
 * Drives the main screen's navigation by swapping fragments in one container, each screen keyed by
 * a tag constant. Drawer taps, the start-up choice in initialState and switchImportFragment all
 * end in showFragment, which reuses a fragment already known to the FragmentManager under that tag
 * or builds one from a supplier. Whatever fragment sits in the container is the shared state:
 * updateNavigationDrawerItem and updateTitleForCurrentFragment read it to check the matching menu
 * item and set the activity title. Because the constructor already calls initialState, fragments
 * may be committed before the constructor returns.
 */
package com.dalnora.internal.inventory.gui.activities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Supplier;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.fragments.AboutFragment;
import com.dalnora.internal.inventory.gui.fragments.DevicesListFragment;
import com.dalnora.internal.inventory.gui.fragments.FragmentTraits;
import com.dalnora.internal.inventory.gui.fragments.NewImportFileSessionFragment;
import com.dalnora.internal.inventory.gui.fragments.NewImportServerSessionFragment;
import com.dalnora.internal.inventory.gui.fragments.ScanFragment;
import com.dalnora.internal.inventory.gui.fragments.SettingsFragment;
import com.dalnora.internal.inventory.gui.fragments.UnholdDeviceFragment;
import com.dalnora.internal.inventory.service.network.firebase.FirebaseMessageType;

final class MainNavigationController implements NavigationView.OnNavigationItemSelectedListener {

    private static final String FRAGMENT_TAG_NEW_SESSION = "new_session";
    private static final String FRAGMENT_TAG_SERVER_NEW_SESSION = "server_new_session";
    private static final String FRAGMENT_TAG_DEVICE_LIST = "device_list";
    private static final String FRAGMENT_TAG_SCANNING = "scanning";
    private static final String FRAGMENT_TAG_SETTINGS = "settings";
    private static final String FRAGMENT_TAG_DEVICE_UNHOLD = "unhold_device";
    private static final String FRAGMENT_TAG_ABOUT = "about";

    @NonNull
    private final Context iContext;
    @NonNull
    private final TaskTokenLocator iTaskTokenLocator;
    @NonNull
    private final FragmentManager iFragmentManager;
    @NonNull
    private final TitleSetter iActivityTitleSetter;
    @NonNull
    private final DatabaseEngine iDatabase;
    @NonNull
    private final LoginActivityStarter iLoginActivityStarter;
    @IdRes
    private final int iContainerId;

    /**
     * The activity must implement LoginActivityStarter, or the cast below throws
     * ClassCastException. initialState runs last because it reads the fragment manager, database
     * and token locator fields assigned above it.
     */
    MainNavigationController(
            @NonNull final AppCompatActivity activity,
            @NonNull final DatabaseEngine database,
            @IdRes final int containerId,
            @Nullable final Intent taskIntent,
            @NonNull final TaskTokenLocator taskTokenLocator) {
        iTaskTokenLocator = taskTokenLocator;
        iContext = new ContextWrapper(activity);
        iFragmentManager = activity.getSupportFragmentManager();
        iDatabase = database;
        iContainerId = containerId;
        iActivityTitleSetter = activity::setTitle;
        iLoginActivityStarter = (LoginActivityStarter) activity;
        initialState(taskIntent);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        // Returns false only for menu ids not handled here, so the caller can pass them on.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_open_about:
                // Leaving Settings clears it instead of keeping it detached: tapping About while
                // Settings is shown removes Settings, so a later visit builds a new one.
                showFragment(AboutFragment::newInstance, FRAGMENT_TAG_ABOUT, isCurrentFragmentSettings());
                break;

            case R.id.action_unhold_device:
                showFragment(UnholdDeviceFragment::newInstance, FRAGMENT_TAG_DEVICE_UNHOLD, false);
                break;

            case R.id.action_open_settings:
                showFragment(SettingsFragment::newInstance, FRAGMENT_TAG_SETTINGS, false);
                break;

            case R.id.action_open_devices:
                openDeviceListFragment();
                break;

            case R.id.action_open_scanning:
                showFragment(ScanFragment::newInstance, FRAGMENT_TAG_SCANNING, isCurrentFragmentSettings());
                break;

            case R.id.action_new_session:
                openNewImportSessionFragment();
                break;

            default:
                result = false;
        }
        return result;
    }

    /**
     * An empty device table counts as a first launch.
     */
    private boolean isFirstLaunch() {
        return iDatabase
                .getAllDevices()
                .isEmpty();
    }

    private boolean isCurrentFragmentSettings() {
        return getCurrentFragment() instanceof SettingsFragment;
    }

    private void initialState(@Nullable final Intent intent) {
        // Acts only when the container is empty, so a fragment the manager restored is left in
        // place.
        if (getCurrentFragment() == null) {
            // && binds tighter than ||, so this reads: first launch, or an intent whose extras
            // hold every parameter key of an assigned-task message. In that case the import screen
            // opens first, and the login activity is then started on top of it when the stored
            // token is not valid.
            if (isFirstLaunch()
                    || intent != null
                    && intent.getExtras() != null
                    && intent.getExtras().keySet().containsAll(FirebaseMessageType.AssignedTask.getParams())) {
                openNewImportSessionFragment();
                if (!checkAuthorization()) {
                    // login screen
                    openLoginScreen();
                }
            } else {
                // Open scanning screen
                showFragment(ScanFragment::newInstance, FRAGMENT_TAG_SCANNING, false);
            }
        }
    }

    private boolean checkAuthorization() {
        return iDatabase.getAccessToken().isValid();
    }

    private void openLoginScreen() {
        iLoginActivityStarter.startLogin();
    }

    private void openNewImportSessionFragment() {
        // The file-based import screen is chosen only when both the server URL and the task token
        // are empty. Either one set selects the server import screen.
        if (iDatabase.getServerUrl().isEmpty() && iTaskTokenLocator.getToken().isEmpty()) {
            showFragment(NewImportFileSessionFragment::newInstance, FRAGMENT_TAG_NEW_SESSION, isCurrentFragmentSettings());
        } else {
            showFragment(NewImportServerSessionFragment::newInstance, FRAGMENT_TAG_SERVER_NEW_SESSION, isCurrentFragmentSettings());
        }
    }

    private void openDeviceListFragment() {
        showFragment(
                () -> {
                    // The fragment gets its drawer title here, before it is added, so
                    // updateTitleForCurrentFragment can read it back through FragmentTraits.
                    final DevicesListFragment fragment = DevicesListFragment.newInstance(false, true, false);
                    FragmentTraits.setTitleIdToFragment(fragment, R.string.device_list_page_title);
                    return fragment;
                },
                FRAGMENT_TAG_DEVICE_LIST,
                isCurrentFragmentSettings()
        );
    }

    @Nullable
    public Fragment getCurrentFragment() {
        return iFragmentManager.findFragmentById(iContainerId);
    }

    private void showFragment(@NonNull final Supplier<Fragment> fragmentSupplier,
                              @NonNull final String tag,
                              final boolean clearOldFragments) {
        final Fragment currentFragment = getCurrentFragment();
        // Does nothing when the requested tag is already showing, unless clearOldFragments asks
        // for the current fragment to be replaced anyway.
        if (clearOldFragments || currentFragment == null || !tag.equals(currentFragment.getTag())) {
            final Fragment fragment = iFragmentManager.findFragmentByTag(tag);
            Fragment wantedFragment = fragment != null ? fragment : fragmentSupplier.get();
            final FragmentTransaction transaction = iFragmentManager.beginTransaction();
            // With an empty container the fragment is simply added. Otherwise the current one is
            // either removed for good or hidden and detached, so its instance survives under its
            // tag for later reuse.
            if (currentFragment == null) {
                transaction.add(iContainerId, wantedFragment, tag);
            } else {
                if (clearOldFragments) {
                    transaction.remove(currentFragment);
                } else {
                    transaction
                            .hide(currentFragment)
                            .detach(currentFragment);
                }
                // A fragment found detached by tag is reattached and shown. A new fragment from
                // the supplier is added. For example, going Scanning, then Settings, then Scanning
                // again detaches Scanning and later reattaches the same instance.
                if (wantedFragment.isDetached()) {
                    transaction
                            .attach(wantedFragment)
                            .show(wantedFragment);
                } else {
                    transaction.add(iContainerId, wantedFragment, tag);
                }
            }
            // Commits synchronously, so getCurrentFragment returns the new fragment right away.
            // State loss is allowed, so this may run after the activity has saved its state.
            transaction.commitNowAllowingStateLoss();
        }
    }

    /**
     * Expects a fragment in the container with a non-null tag, because the switch on its tag calls
     * hashCode. All items are unchecked first, so at most one stays checked.
     */
    public void updateNavigationDrawerItem(final Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setChecked(false);
        }

        // Both import screens check the same new-session item. An unknown tag leaves every item
        // unchecked.
        switch (getCurrentFragment().getTag()) {
            case FRAGMENT_TAG_NEW_SESSION:
            case FRAGMENT_TAG_SERVER_NEW_SESSION:
                menu.findItem(R.id.action_new_session).setChecked(true);
                break;
            case FRAGMENT_TAG_DEVICE_LIST:
                menu.findItem(R.id.action_open_devices).setChecked(true);
                break;
            case FRAGMENT_TAG_SCANNING:
                menu.findItem(R.id.action_open_scanning).setChecked(true);
                break;
            case FRAGMENT_TAG_SETTINGS:
                menu.findItem(R.id.action_open_settings).setChecked(true);
                break;
            case FRAGMENT_TAG_DEVICE_UNHOLD:
                menu.findItem(R.id.action_unhold_device).setChecked(true);
                break;
            case FRAGMENT_TAG_ABOUT:
                menu.findItem(R.id.action_open_about).setChecked(true);
                break;
        }
    }

    /**
     * Falls back to the app name when the container is empty.
     */
    public void updateTitleForCurrentFragment() {
        final Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            iActivityTitleSetter.setTitle(FragmentTraits.getTitleFromFragment(currentFragment));
        } else {
            iActivityTitleSetter.setTitle(iContext.getString(R.string.app_name));
        }
    }

    /**
     * Bound to the activity's setTitle in the constructor.
     */
    interface TitleSetter {
        void setTitle(@Nullable final CharSequence title);
    }

    /**
     * Passes false, so the other import screen is only detached and switching back reattaches the
     * same instance.
     */
    public void switchImportFragment(final boolean viaFile) {
        if (viaFile) {
            showFragment(NewImportFileSessionFragment::newInstance, FRAGMENT_TAG_NEW_SESSION, false);
        } else {
            showFragment(NewImportServerSessionFragment::newInstance, FRAGMENT_TAG_SERVER_NEW_SESSION, false);
        }
    }

    public interface LoginActivityStarter {
        void startLogin();
    }

    /**
     * The token's emptiness decides which import screen opens.
     */
    public interface TaskTokenLocator {
        @NonNull
        String getToken();
    }
}
