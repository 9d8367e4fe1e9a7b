/*
 * A fragment that lists devices from the current database engine in an expandable RecyclerView,
 * either all devices or only those not yet scanned, with a toolbar search box and a location
 * spinner for filtering. onCreate reads the mode and the menu flags from the arguments.
 * onViewCreated loads the devices, builds the location tree with unscanned counts, and creates the
 * adapter with callbacks for comment edits and scrolling. The expanded row and the search query
 * survive recreation through saved state, and the expanded row is synced with the adapter on pause
 * and resume. The host reports removed, scanned and updated devices through the notify methods,
 * which update the local list, the adapter and the empty-list label.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.gui.adapters.DevicesExpandableAdapter;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.service.SearchEngine;
import com.dalnora.internal.inventory.utils.LocationUtils;
import com.ralbetix.multichildspinner.MultiChildAdapter;
import com.ralbetix.multichildspinner.Tree;

import java.util.ArrayList;
import java.util.List;

public class DevicesListFragment extends BaseFragment {

	private static final String IS_ONLY_NOT_SCANNED_DEVICES = "is_only_not_scanned_devices";
	private static final String KEY_IS_SEARCH_AVAILABLE = "is_search_available";
	private static final String KEY_IS_FILTER_AVAILABLE = "is_filter_available";
	private static final String KEY_QUERY_TEXT = "query";
	private static final String KEY_EXPANDED_POSITION = "expanded_position";
	/**
	 * Delay scrollToItem waits before scrolling; a scroll that has not run yet is removed again by
	 * onPause.
	 */
	private static final long SCROLLING_DELAY = 300; // in milliseconds

    private boolean iIsSearchAvailable;
    private boolean iIsFilteringAvailable;
    private boolean iIsOnlyNotScannedDevices;

    private Unbinder iUnbinder;

    @BindView(R.id.expandable_list)
	protected RecyclerView iListView;

    @BindView(R.id.empty_device_list_label)
    protected TextView iEmptyListTextView;

	private OnCommentsChangedListener iListener;
    private DevicesExpandableAdapter iAdapter;
	private SearchEngine iSearchEngine;
	private DatabaseEngine iDatabaseEngine;
	/**
	 * This list is passed to the adapter at creation, and notifyDeviceRemoved and
	 * notifyDeviceScanned change it alongside their own adapter calls.
	 */
	private List<Device> iListOfDevices;
	/**
	 * Root is a virtual node, and its children are the real locations; unscanned counts are
	 * recomputed on every scan.
	 */
	private Tree<Location> iLocationsTree;
	private String iQuery;
	/**
	 * Import state seen at the last change; when the engine reports a different state, onResume
	 * resets scrolling, expansion and the chosen location.
	 */
	private DatabaseEngine.ImportState iImportState;
    private IServiceLocator iServiceLocator;
	/**
	 * NO_POSITION means no row is expanded; the value is restored from saved state, copied from
	 * the adapter in onPause and pushed back to it in onResume.
	 */
	private int iExpandedPosition = RecyclerView.NO_POSITION;
	private MultiChildAdapter<Location> iMultiChildAdapter;
	/**
	 * Null until the spinner picks a location; read by getCurrentSelectedLocation.
	 */
	private Location iSelectedLocation;

	/**
	 * Every runnable posted by scrollToItem is kept here so that onPause can remove it from the
	 * handler.
	 */
	private final List<Runnable> iRunnables = new ArrayList<>();
	private final Handler iHandler = new Handler();

	/**
	 * The flags go into the arguments bundle so a recreated fragment gets them back in onCreate.
	 */
	public static DevicesListFragment newInstance(boolean onlyNotScannedDevices, boolean search, boolean filter) {
		final DevicesListFragment fragment = new DevicesListFragment();
		final Bundle args = new Bundle();
        args.putBoolean(IS_ONLY_NOT_SCANNED_DEVICES, onlyNotScannedDevices);
		args.putBoolean(KEY_IS_SEARCH_AVAILABLE, search);
		args.putBoolean(KEY_IS_FILTER_AVAILABLE, filter);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach( final Context context ) {
		super.onAttach(context);
		// Throws IllegalArgumentException when the host does not provide services; the database
		// engine is taken from it in onViewCreated and onResume.
		Preconditions.checkArgument(context instanceof IServiceLocator, String.format("%s must implement %s", context.getClass(), IServiceLocator.class));
        iServiceLocator = (IServiceLocator) context;
		// A listener set through setOnCommentsChangedListener before attach is kept; only without
		// one must the host implement the interface.
		if (iListener == null)
		{
			Preconditions.checkArgument(context instanceof OnCommentsChangedListener,
					"%s must implement %s", context, OnCommentsChangedListener.class);
			iListener = (OnCommentsChangedListener)context;
		}
	}

	@Override
	public void onCreate( @Nullable final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		final Bundle arguments = getArguments();
		iIsSearchAvailable = arguments.getBoolean(KEY_IS_SEARCH_AVAILABLE);
		iIsFilteringAvailable = arguments.getBoolean(KEY_IS_FILTER_AVAILABLE);
		iIsOnlyNotScannedDevices = arguments.getBoolean(IS_ONLY_NOT_SCANNED_DEVICES);
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
							  final Bundle savedInstanceState )
	{
		return inflater.inflate(R.layout.list_of_devices, container, false);
	}

	@Override
	public void onViewCreated( final View view, @Nullable final Bundle savedInstanceState ) {
		super.onViewCreated(view, savedInstanceState);

        iDatabaseEngine = iServiceLocator.getCurrentDatabaseEngine();
        iSearchEngine = new SearchEngine(iDatabaseEngine);

        iUnbinder = ButterKnife.bind(this, view);

		iListView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Devices must be loaded first, because the unscanned counts and the adapter are both
        // built from iListOfDevices.
        updateDeviceList();

        iLocationsTree = LocationUtils.convertToTree(iDatabaseEngine.getAllLocations());
        iLocationsTree = LocationUtils.measureUnscannedItemsForLocations(iLocationsTree, iListOfDevices);

        iAdapter = new DevicesExpandableAdapter(iSearchEngine, iListOfDevices,
                this::notifyDeviceCommentsChanged,
                this::scrollToItem,
                iLocationsTree
        );

        // In not-scanned mode the list starts hidden; choosing a location in the spinner makes it
        // visible.
        if (iIsOnlyNotScannedDevices) {
            iListView.setVisibility(View.GONE);
        }

		iListView.setAdapter(iAdapter);
	}

	@Override
	public void onViewStateRestored( @Nullable final Bundle savedInstanceState ) {
		super.onViewStateRestored(savedInstanceState);

		// Null on first creation, so the defaults stay.
		if ( savedInstanceState == null )
			return;

		if ( savedInstanceState.containsKey(KEY_QUERY_TEXT) )
			iQuery = savedInstanceState.getString(KEY_QUERY_TEXT);

		if ( savedInstanceState.containsKey(KEY_IS_SEARCH_AVAILABLE) )
			iIsSearchAvailable = savedInstanceState.getBoolean(KEY_IS_SEARCH_AVAILABLE);

		if ( savedInstanceState.containsKey(KEY_EXPANDED_POSITION) )
			iExpandedPosition = savedInstanceState.getInt(KEY_EXPANDED_POSITION);
	}

	@Override
    public void onResume() {
        super.onResume();

		if ( iServiceLocator.getCurrentDatabaseEngine().isStateChanged(iImportState) )
		{
			iImportState = iServiceLocator.getCurrentDatabaseEngine().getCurrentState();
			// Jumps back to the top after a state change; the scroll runs later through the
			// handler.
			scrollToItem(0);
			iExpandedPosition = RecyclerView.NO_POSITION;
			iSelectedLocation = null;
		}
		// Runs on every resume, so the adapter shows either the saved row or, after a reset, no
		// expanded row.
		iAdapter.setExpandedPosition(iExpandedPosition);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops deferred scrolls from running while paused; the runnable also checks isResumed
		// itself.
		for (Runnable runnable : iRunnables) {
			iHandler.removeCallbacks(runnable);
		}

		// Captured here so that onSaveInstanceState and the next onResume see the adapter's
		// current row.
		iExpandedPosition = iAdapter.getExpandedPosition();
	}

    @Override
    public void onDestroyView() {
        iUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
	public void onSaveInstanceState( final Bundle outState ) {
		super.onSaveInstanceState(outState);
		// Only the query, the search flag and the expanded row are written; onViewStateRestored
		// reads back the same keys.
		outState.putString(KEY_QUERY_TEXT, iQuery);
		outState.putBoolean(KEY_IS_SEARCH_AVAILABLE, iIsSearchAvailable);
		outState.putInt(KEY_EXPANDED_POSITION, iExpandedPosition);
	}

	@Override
	public void onCreateOptionsMenu( @NonNull final Menu menu, @NonNull final MenuInflater inflater ) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_devices_list, menu);
		initializeSearchView(menu);
	}

	@Override
	public void onPrepareOptionsMenu( final Menu menu ) {
		super.onPrepareOptionsMenu(menu);
		// Each menu item is shown only when its argument flag, or for search the restored flag, is
		// true.
		menu.findItem(R.id.menu_search).setVisible(iIsSearchAvailable);
		MenuItem filterMenuItem = menu.findItem(R.id.filter);
		filterMenuItem.setVisible(iIsFilteringAvailable);

		// The filter item's action view must be a Spinner, or this cast throws.
		Spinner spinner = (Spinner) filterMenuItem.getActionView();

		// This method can run many times; an adapter on the spinner means it is already set up, so
		// the listener and the selection are applied once.
		if (spinner.getAdapter() != null) {
		    return;
        }
		initializeFilterSpinner(spinner);
	}

	public void setOnCommentsChangedListener( @NonNull final OnCommentsChangedListener listener )
	{
		iListener = listener;
	}

	public Location getCurrentSelectedLocation() {
		return iSelectedLocation;
	}

	private void initializeSearchView( @NonNull final Menu menu ) {
		final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		final SearchView searchView = (SearchView) searchMenuItem.getActionView();
		// Restores a saved query by expanding the search item, putting back the text, and
		// filtering the adapter directly, because the text listener is attached only further down.
		if ( !Strings.isNullOrEmpty(iQuery) ) {
			searchMenuItem.expandActionView();
			searchView.setQuery(iQuery, true);
			iAdapter.filterByText(iQuery);
		}
		// Lets the expanded search view use the full toolbar width.
		searchView.setMaxWidth( Integer.MAX_VALUE );
		searchView.setOnQueryTextListener(iQueryTextChangeListener);
	}


	private void initializeFilterSpinner( @NonNull Spinner spinner) {
		// Depth-first pre-order from the root's children leaves out the virtual root; this list
		// maps between locations and spinner indices by position.
		final List<Location> locationsWithoutVirtualRoot = FluentIterable.from(iLocationsTree.depthFirstPreOrder(iLocationsTree.getRootNode().getChildren()))
				.transform(Tree.TreeNode::getData)
				.toList();
		iMultiChildAdapter = new MultiChildAdapter<>(iLocationsTree, true);
		spinner.setAdapter(iMultiChildAdapter);

		// On first setup iSelectedLocation is null, so indexOf returns -1.
		spinner.setSelection(locationsWithoutVirtualRoot.indexOf(iSelectedLocation));

		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( final AdapterView<?> adapterView, final View view,
										final int position, final long id ) {
				// With no location chosen yet, the first location in pre-order with unscanned
				// devices is chosen, the list is filtered to it, and the spinner moves to it. The
				// remaining loop steps then take the else branch. Once a location is chosen, the
				// location whose id matches the item at the picked position filters the list,
				// switches the empty label and becomes the selection.
				iListView.setVisibility(View.VISIBLE);
				MultiChildAdapter adapter = (MultiChildAdapter) spinner.getAdapter();
				for (Location location : locationsWithoutVirtualRoot) {
					long currentId = ((Location) adapter.getItem(position).getData()).getId();
					if (iSelectedLocation == null) {
						if (location.getUnscannedCount() > 0) {
							iSelectedLocation = location;
							iAdapter.filterByLocations(location.getId());
							spinner.setSelection(locationsWithoutVirtualRoot.indexOf(iSelectedLocation));
						}
					} else if(location.getId() == currentId) {
						final List<Device> visibleDevices = iAdapter.filterByLocations(location.getId());
						updateListVisibility(visibleDevices.isEmpty());
						iSelectedLocation = location;
						break;
					}
				}
			}

			@Override
			public void onNothingSelected( final AdapterView<?> adapterView ) {

			}
		});
	}

	/**
	 * The list and the empty label are always shown one at a time.
	 */
	private void updateListVisibility(boolean isEmpty) {
		iListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		iEmptyListTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDetach() {
		iServiceLocator = null;
		iListener = null;
		super.onDetach();
	}

	/**
	 * Stops any fling first, then scrolls after SCROLLING_DELAY, but only while the fragment is
	 * still resumed; the adapter also calls this method as its scroll callback.
	 */
	public void scrollToItem( final int position ) {
		iListView.stopScroll();

		Runnable runnable = () -> {
			if (isResumed()) {
				iListView.scrollToPosition(position);
			}
		};

		iRunnables.add(runnable);
		iHandler.postDelayed(runnable, SCROLLING_DELAY);
	}

	public void notifyDeviceRemoved( @NonNull final Device aDevice )
	{
		iListOfDevices.remove(aDevice);
		iAdapter.notifyDeviceRemoved(aDevice);
		// Visibility follows the adapter's count, which can be filtered, not the size of the local
		// list.
		updateListVisibility(iAdapter.getItemCount() == 0);
	}

    /**
     * Recounts unscanned devices per location from a fresh database query and can add the device
     * to the list. It expands and scrolls to the device when the current filter shows it, and
     * returns whether the adapter's unfiltered list holds it. For example, a device outside the
     * chosen location gets position -1, so nothing expands, but the method still returns true.
     */
    public boolean notifyDeviceScanned( @NonNull final Device aDevice, boolean addToList) {
		// Queried before the device is added, so the counts come from the database alone.
		final List<Device> notScannedDevices = iDatabaseEngine.getAllNotScannedDevices();
		if (addToList) {
			iListOfDevices.add(aDevice);
			iAdapter.addDevice(aDevice);
		}
		int devicePositionByBarcode = iAdapter.getPositionByDeviceBarcode(aDevice.getCode());

        iLocationsTree = LocationUtils.measureUnscannedItemsForLocations(iLocationsTree, notScannedDevices);
        // Gives the spinner the new counts.
        iMultiChildAdapter.updateData(iLocationsTree);

		// expand scanned device
		if (devicePositionByBarcode >= 0) {
			iAdapter.setExpandedPosition(devicePositionByBarcode);
			scrollToItem(devicePositionByBarcode);
		}

		updateListVisibility(iAdapter.getItemCount() == 0);

		int devicePositionByBarcodeWithoutFilter = iAdapter.getUnfilteredPositionByDeviceBarcode(aDevice.getCode());

		// the device is not in the adapter's unfiltered list
		if ( devicePositionByBarcodeWithoutFilter < 0 ) {
			return false;
		}
		return true;
	}

	public void notifyDeviceUpdated( @NonNull final Device aDevice )
	{
		iAdapter.notifyDeviceUpdated(aDevice);
	}

	/**
	 * Passes comment edits from the adapter to the listener; after onDetach the listener is null
	 * and edits are dropped.
	 */
	private void notifyDeviceCommentsChanged( @NonNull final Device aDevice, @NonNull final String aNewComments )
	{
		if ( iListener != null )
			iListener.onCommentsChanged(aDevice, aNewComments);
	}

	private final SearchView.OnQueryTextListener iQueryTextChangeListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextSubmit( final String aString ) {
			// Returns false so the SearchView handles submit itself; filtering already happens on
			// every text change.
			return false;
		}

		@Override
		public boolean onQueryTextChange( final String aString ) {
			// Stores the query so it can be saved and restored, then filters the list and switches
			// the empty label.
			iQuery = aString;
			final List<Device> filteredDevices = iAdapter.filterByText(aString);
			updateListVisibility(filteredDevices.isEmpty());
			return true;
		}
	};

	/**
	 * The mode flag picks which database query fills the list.
	 */
	private void updateDeviceList() {
        if (iIsOnlyNotScannedDevices) {
            iListOfDevices = iDatabaseEngine.getAllNotScannedDevices();
        } else {
            iListOfDevices = iDatabaseEngine.getAllDevices();
        }
		updateListVisibility(iListOfDevices.isEmpty());
    }

	public interface OnCommentsChangedListener
	{
		void onCommentsChanged( @NonNull Device aDevice, @NonNull String aNewComments );
	}

}
