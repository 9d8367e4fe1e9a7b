/*
 * Installs the toolbar as the action bar, links it to the drawer through an ActionBarDrawerToggle,
 * and sets the toolbar's home button from the NavigationType of the fragment in the container.
 * Each mode sets the display options, the toggle indicator and the drawer lock together, then
 * calls syncState so the toolbar icon matches. When the drawer indicator is off, tapping the
 * toolbar icon goes to the activity's onBackPressed, so the Back and Close modes act as back.
 */
package com.dalnora.internal.inventory.gui.activities;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.gui.fragments.FragmentTraits;
import com.dalnora.internal.inventory.gui.fragments.FragmentTraits.NavigationType;
import com.dalnora.internal.inventory.utils.Drawables;

final class NavigationDrawerController {

    @NonNull
    private final FragmentManager iFragmentManager;
    @IdRes
    private final int iContainerId;
    @NonNull
    private final ActionBar iActionBar;
    @NonNull
    private final Context iToolbarContext;
    @NonNull
    private final ActionBarDrawerToggle iToggle;
    @NonNull
    private final DrawerLayout iDrawerLayout;

    NavigationDrawerController(@NonNull final AppCompatActivity activity,
                               @IdRes final int containerId,
                               @NonNull final Toolbar toolbar,
                               @NonNull final DrawerLayout drawerLayout) {

        // The support action bar exists only after setSupportActionBar, and createToggle reads
        // iActionBar and iDrawerLayout. These assignments must therefore come before the
        // createToggle call.
        activity.setSupportActionBar(toolbar);
        iActionBar = activity.getSupportActionBar();

        iFragmentManager = activity.getSupportFragmentManager();
        iContainerId = containerId;

        iToolbarContext = toolbar.getContext();
        iDrawerLayout = drawerLayout;
        iToggle = createToggle(activity, toolbar);
    }

    /**
     * Uses the NavigationType that FragmentTraits gives for the current fragment, given
     * defaultValue, and uses defaultValue itself when the container is empty.
     */
    public void updateNavigationForCurrentFragment(@NonNull final NavigationType defaultValue) {
        NavigationType navigationType;

        final Fragment currentFragment = iFragmentManager.findFragmentById(iContainerId);
        if (currentFragment != null) {
            navigationType = FragmentTraits.getNavigationType(currentFragment, defaultValue);
        } else {
            navigationType = defaultValue;
        }
        switchNavigation(navigationType);
    }

    @NonNull
    private ActionBarDrawerToggle createToggle(@NonNull final AppCompatActivity activity,
                                               @NonNull final Toolbar toolbar) {
        iActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, iDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // This listener fires when the drawer indicator is disabled, so the back or close icon
        // triggers back handling instead of opening the drawer.
        toggle.setToolbarNavigationClickListener(v -> activity.onBackPressed());

        // Registering the toggle as a drawer listener lets its icon follow the drawer as it
        // slides.
        iDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        return toggle;
    }

    private void switchNavigation(@NonNull final NavigationType navigationType) {
        switch (navigationType) {
            case Disabled:
                disableNavigation();
                break;
            case BackButton:
                enableBackNavigation();
                break;
            case Close:
                enableCloseNavigation();
                break;
            case NavigationDrawer:
                enableNavigationDrawer();
                break;
        }
    }

    /**
     * Shows a back arrow tinted with colorControlNormal and locks the drawer closed, so it can't
     * be swiped open.
     */
    private void enableBackNavigation() {
        iActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        iToggle.setDrawerIndicatorEnabled(false);
        iToggle.setHomeAsUpIndicator(Drawables
                .fromResourcesTintedByAttribute(iToolbarContext, R.drawable.ic_navigation_back_24dp, R.attr.colorControlNormal));
        iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        iToggle.syncState();
    }

    /**
     * Same as back mode but with a close icon.
     */
    private void enableCloseNavigation() {
        iActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        iToggle.setDrawerIndicatorEnabled(false);
        iToggle.setHomeAsUpIndicator(Drawables
                .fromResourcesTintedByAttribute(iToolbarContext, R.drawable.ic_navigation_close_24dp, R.attr.colorControlNormal));
        iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        iToggle.syncState();
    }

    public void disableNavigation() {
        iToggle.setDrawerIndicatorEnabled(false);
        iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        iToggle.syncState();
        // Title only, which hides the home button altogether.
        iActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Restores the drawer indicator and unlocks the drawer, undoing the locked modes above.
     */
    public void enableNavigationDrawer() {
        iActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        iToggle.setDrawerIndicatorEnabled(true);
        iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        iToggle.syncState();
    }
}
