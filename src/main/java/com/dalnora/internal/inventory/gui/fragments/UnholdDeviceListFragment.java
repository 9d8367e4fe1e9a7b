/*
 * Shows devices as an expandable list through DevicesExpandableAdapter, built with a Tree of
 * locations, and keeps it in step with the scans, removals and updates that callers push in.
 * setupView installs an empty adapter when the view is made. setLocationsTree later swaps in a
 * real adapter that shares iListOfDevices with the notify methods. The expanded row survives
 * pauses and recreation through iExpandedPosition. Scrolls run on a delayed Handler that onPause
 * cancels, and comment edits from the adapter go out through OnCommentsChangedListener.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.gui.adapters.DevicesExpandableAdapter;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.service.SearchEngine;
import com.dalnora.internal.inventory.utils.LocationUtils;
import com.ralbetix.multichildspinner.Tree;

import java.util.ArrayList;
import java.util.List;

public class UnholdDeviceListFragment extends BaseFragment {

	private static final String KEY_EXPANDED_POSITION = "expanded_position";
	/**
	 * Wait in milliseconds, passed to Handler.postDelayed, before each scrollToItem request runs.
	 */
	private static final long SCROLLING_DELAY = 300L; // ms

	private DevicesExpandableAdapter iAdapter;
	/**
	 * Row to keep expanded, or NO_POSITION for none; copied from the adapter in onPause, saved
	 * under KEY_EXPANDED_POSITION and pushed back into the adapter in setupView and onResume.
	 */
	private int iExpandedPosition = RecyclerView.NO_POSITION;
	private Tree<Location> iLocationsTree;
	private List<Device> iListOfDevices;
	private SearchEngine iSearchEngine;
	private IServiceLocator iServiceLocator;
	/**
	 * Database import state recorded at the last onResume where the engine reported a change.
	 */
	private DatabaseEngine.ImportState iImportState;
	private Location iSelectedLocation;
	private Unbinder iUnbinder;

	@BindView(R.id.expandable_list)
	protected RecyclerView iListView;

	@BindView(R.id.empty_device_list_label)
	protected TextView iEmptyListTextView;

	/**
	 * Every runnable posted by scrollToItem, kept so onPause can remove any still pending from
	 * iHandler.
	 */
	private final List<Runnable> iRunnables = new ArrayList<Runnable>();
	private final Handler iHandler = new Handler();
	private OnCommentsChangedListener iListener;

	public UnholdDeviceListFragment() {
	}

	public static UnholdDeviceListFragment newInstance() {
		return new UnholdDeviceListFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails fast with IllegalArgumentException when the host does not implement
		// IServiceLocator, which setupView and onResume use to reach the database engine.
		Preconditions.checkArgument(context instanceof IServiceLocator,
				String.format("%s must implement %s", context.getClass(), IServiceLocator.class));
		iServiceLocator = (IServiceLocator) context;

		// A listener set through setOnCommentsChangedListener before attach takes precedence; only
		// otherwise must the host implement the interface, and onDetach clears it so the next
		// attach repeats the check.
		if (iListener == null) {
			Preconditions.checkArgument(context instanceof OnCommentsChangedListener, "%s must implement %s", context, OnCommentsChangedListener.class);
			iListener = (OnCommentsChangedListener) context;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_of_devices, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		iUnbinder = ButterKnife.bind(this, view);

		// Runs after binding because setupView uses iListView, and after onAttach because it reads
		// the database engine from iServiceLocator.
		setupView();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState == null) {
			return;
		}

		// Android calls this after onViewCreated, so setupView has already applied the older
		// value; the restored position reaches the adapter only in onResume.
		if (savedInstanceState.containsKey(KEY_EXPANDED_POSITION)) {
			iExpandedPosition = savedInstanceState.getInt(KEY_EXPANDED_POSITION);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// On a changed state the new one is recorded, a scroll to the top is queued, and expansion
		// and the selected location are cleared before the adapter is updated below.
		if (iServiceLocator.getCurrentDatabaseEngine().isStateChanged(iImportState)) {
			iImportState = iServiceLocator.getCurrentDatabaseEngine().getCurrentState();
			scrollToItem(0);
			iExpandedPosition = RecyclerView.NO_POSITION;
			iSelectedLocation = null;
		}

		if (iAdapter != null) {
			iAdapter.setExpandedPosition(iExpandedPosition);
		}

		// A missing or empty adapter shows the empty-list label instead of the list.
		updateListVisibility(iAdapter == null || iAdapter.getItemCount() == 0);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels queued scrolls; each runnable also checks isResumed itself when it fires.
		for (Runnable runnable : iRunnables) {
			iHandler.removeCallbacks(runnable);
		}

		if (iAdapter != null) {
			// Captures the row currently expanded so onSaveInstanceState and the next onResume use
			// it.
			iExpandedPosition = iAdapter.getExpandedPosition();
		}
	}

	@Override
	public void onDestroyView() {
		// Unbinding nulls iListView and iEmptyListTextView, so they cannot be used again until the
		// next onViewCreated binds them.
		iUnbinder.unbind();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the value copied from the adapter in onPause.
		outState.putInt(KEY_EXPANDED_POSITION, iExpandedPosition);
	}

	public void setLocationsTree(Tree<Location> locationsTree) {
		// Needs onViewCreated to have run, since iListView must be bound and iSearchEngine created
		// by setupView. The new list handed to LocationUtils is the same one given to the adapter
		// and later changed by notifyDeviceRemoved and notifyDeviceScanned.
		iListOfDevices = new ArrayList<>();
		iLocationsTree = LocationUtils.measureUnscannedItemsForLocations(locationsTree, iListOfDevices);
		iAdapter = new DevicesExpandableAdapter(iSearchEngine, iListOfDevices, this::notifyDeviceCommentsChanged, this::scrollToItem, iLocationsTree);
		iListView.setAdapter(iAdapter);
	}

	public void setOnCommentsChangedListener(@NonNull OnCommentsChangedListener listener) {
		iListener = listener;
	}

	public Location getCurrentSelectedLocation() {
		return iSelectedLocation;
	}

	private void updateListVisibility(boolean isEmpty) {
		iListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		iEmptyListTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	/******************************** Private stuff *******************************************/

	private void setupView() {
		iListView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
		iSearchEngine = new SearchEngine(iServiceLocator.getCurrentDatabaseEngine());
		// Placeholder adapter with an empty device list and a tree built from a single new
		// Location, so the RecyclerView has an adapter before setLocationsTree supplies data.
		iAdapter = new DevicesExpandableAdapter(iSearchEngine, new ArrayList<>(), this::notifyDeviceCommentsChanged, this::scrollToItem, new Tree.Builder<>(new Location()).build());
		iListView.setAdapter(iAdapter);
		iAdapter.setExpandedPosition(iExpandedPosition);
	}

	@Override
	public void onDetach() {
		iServiceLocator = null;
		iListener = null;
		super.onDetach();
	}

	public void scrollToItem(final int aPosition) {
		// Stops any scroll in progress, then queues the jump; a call made while paused is skipped
		// because isResumed is false when the runnable fires.
		iListView.stopScroll();
		Runnable runnable = () -> {
			if (isResumed()) {
				iListView.scrollToPosition(aPosition);
			}
		};

		iRunnables.add(runnable);
		iHandler.postDelayed(runnable, SCROLLING_DELAY);
	}

	public void notifyDeviceRemoved(@NonNull Device aDevice) {
		// Needs setLocationsTree to have run, since iListOfDevices is null until then.
		iListOfDevices.remove(aDevice);
		iAdapter.notifyDeviceRemoved(aDevice);
		updateListVisibility(iAdapter.getItemCount() == 0);
	}

	public boolean notifyDeviceScanned(@NonNull Device aDevice) {
		iListOfDevices.add(aDevice);
		iAdapter.addDevice(aDevice);
		// A negative position means the device was not found, so nothing is expanded or scrolled;
		// the method can still return true if the separate unfiltered lookup below finds it.
		int position = iAdapter.getPositionByDeviceBarcode(aDevice.getCode());
		// Recomputes the location tree from the updated device list.
		iLocationsTree = LocationUtils.measureUnscannedItemsForLocations(iLocationsTree, iListOfDevices);
		if (position >= 0) {
			iAdapter.setExpandedPosition(position);
			scrollToItem(position);
		}

		updateListVisibility(iAdapter.getItemCount() == 0);
		int unfilteredPosition = iAdapter.getUnfilteredPositionByDeviceBarcode(aDevice.getCode());
		return unfilteredPosition >= 0;
	}

	public void notifyDeviceUpdated(@NonNull Device aDevice) {
		iAdapter.notifyDeviceUpdated(aDevice);
	}

	private void notifyDeviceCommentsChanged(@NonNull Device aDevice, @NonNull String aComment) {
		// Comment edits from the adapter are dropped while no listener is set, such as after
		// onDetach.
		if (iListener != null) {
			iListener.onCommentsChanged(aDevice, aComment);
		}
	}

	public interface OnCommentsChangedListener {
		void onCommentsChanged(@NonNull Device aDevice, @NonNull String aComment);
	}

}
