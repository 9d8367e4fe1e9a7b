/*
 * Drives a RecyclerView list of devices in which one row at a time can expand to show an editable
 * comment. It keeps the full device set and a separate list of the rows shown. Filtering by text
 * or location replaces only the shown list. Updates, removals and additions reach both lists,
 * matched by device code. The expanded row is kept as a position in the shown list; it resets
 * whenever that list is replaced, and each new selection goes to the item-selected listener.
 * Comment edits come from each row's TextWatcher or the Done key. They are stored as a rebuilt
 * device and passed to the comment listener.
 */
package com.dalnora.internal.inventory.gui.adapters;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.service.SearchEngine;
import com.dalnora.internal.inventory.utils.DeviceUtils;
import com.dalnora.internal.inventory.utils.KeyboardHelper;
import com.dalnora.internal.inventory.utils.LocationUtils;
import com.ralbetix.multichildspinner.Tree;

import java.util.Collection;
import java.util.List;

public final class DevicesExpandableAdapter extends RecyclerView.Adapter<DevicesExpandableAdapter.ViewHolder> {

    /**
     * Marks both "no row expanded" and "code not found".
     */
    private static final int NO_POSITION = -1;

    private final OnCommentChangedListener iListener;
    private OnItemSelectedListener iOnItemSelectedListener;
    private final SearchEngine iSearchEngine;
    /**
     * The rows on screen; every RecyclerView notification index refers to this list.
     */
    private final List<Device> iFilteredDevices;
    /**
     * Full set; every filter starts from it, never from the shown list.
     */
    private final List<Device> iDevices;
    /**
     * Index into iFilteredDevices, not iDevices.
     */
    private int iExpandedItemPosition = NO_POSITION;
    private Tree<Location> iLocationTree;

    public DevicesExpandableAdapter(@NonNull SearchEngine searchEngine, @NonNull List<Device> devices,
                                    @NonNull OnCommentChangedListener listener, @NonNull OnItemSelectedListener onItemSelectedListener,
                                    @NonNull Tree<Location> locationTree) {
        iSearchEngine = searchEngine;
        // Guava copies the input into two separate lists, so removing from one list leaves the
        // other and the caller's list unchanged.
        iDevices = Lists.newArrayList(devices);
        iFilteredDevices = Lists.newArrayList(devices);
        iListener = listener;
        iLocationTree = locationTree;
        iOnItemSelectedListener = onItemSelectedListener;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_expandable_device,
                parent, false);
        // getAdapterPosition is negative while the holder is unbound or awaiting layout, so edits
        // that cannot be matched to a device are dropped.
        final ViewHolder viewHolder = new ViewHolder(view, (holder, comment) -> {
            final int position = holder.getAdapterPosition();
            if (position >= 0) {
                notifyDeviceCommentChanged(iFilteredDevices.get(position), comment.toString());
            }
        });
        // The watcher is attached once here; bindViewHolderDeviceComment only detaches and
        // reattaches it around setText.
        viewHolder.iComments.addTextChangedListener(viewHolder.iCommentsChangeListener);
        viewHolder.iComments.setOnEditorActionListener(new CommentEditorActionListener(viewHolder));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Device device = iFilteredDevices.get(position);

        holder.iCode.setText(DeviceUtils.recreateDeviceCode(device.getCode()));
        holder.iName.setText(device.getName());
        // The selected state lets a TextView with marquee ellipsizing scroll a long name.
        holder.iName.setSelected(true);

        final String location = LocationUtils.getItemFullPath(iLocationTree, device.getLocation());
        holder.iLocation.setText(location);

        bindViewHolderDeviceComment(holder, device);

        final int iconId = getDrawableForStatus(device.getStatus());
        holder.iStatusImageView.setImageResource(iconId);

        // Set on each bind, but the position is read at click time from the holder, so rows that
        // moved since binding toggle correctly.
        holder.iClickableView.setOnClickListener(view -> toggleExpandedItem(holder));

        // Collapsed rows also drop focus and hide the keyboard, so a recycled row does not keep an
        // open editor from an earlier device.
        if (holder.getAdapterPosition() == iExpandedItemPosition) {
            holder.iExpandableView.setVisibility(View.VISIBLE);
        } else {
            holder.iExpandableView.setVisibility(View.GONE);
            holder.iComments.clearFocus();
            KeyboardHelper.hideSoftKeyboard(holder.iComments);
        }

        // Null or empty hold-by hides the whole container.
        if (Strings.isNullOrEmpty(device.getHoldBy())){
            holder.iContainer.setVisibility(View.GONE);
        } else {
            final String holdBy = device.getHoldBy();
            holder.iHoldByText.setText(holdBy);
            holder.iContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return iFilteredDevices.size();
    }


    /**
     * Null or empty text restores the full set. The returned list is the one just shown.
     */
    public List<Device> filterByText(@Nullable String text) {
        List<Device> devices;
        if (Strings.isNullOrEmpty(text)) {
            devices = iDevices;
        } else {
            devices = iSearchEngine.searchDevices(text, iDevices);
        }
        applyFilteredDevices(devices);
        return devices;
    }

    public List<Device> filterByLocations(long locationId) {
        List<Device> devices;
        // A location id of 0 means no location filter.
        if (locationId == 0){
            devices = iDevices;
        } else {
            devices = iSearchEngine.filterDevicesByLocation(locationId, iDevices);
        }
        applyFilteredDevices(devices);
        return devices;
    }

    public void notifyDeviceRemoved(@NonNull Device device) {

        // The shown list is handled first because the expanded position indexes it. Example: with
        // row 5 expanded and row 2 removed, row 5 becomes row 4.
        final int filteredPosition = getPositionByDeviceBarcode(device.getCode());
        if (filteredPosition >= 0) {
            iFilteredDevices.remove(filteredPosition);
            notifyItemRemoved(filteredPosition);
            if (iExpandedItemPosition == filteredPosition) {
                setExpandedPosition(NO_POSITION);
            } else if (iExpandedItemPosition > filteredPosition) {
                // The expanded row moved up with the rows below the removed one.
                iExpandedItemPosition--;
            }
        }
        // Searched separately because the same device usually sits at a different index in the
        // full list.
        final int position = getUnfilteredPositionByDeviceBarcode(device.getCode());
        if (position >= 0) {
            iDevices.remove(position);
        }
    }

    public void notifyDeviceUpdated(@NonNull Device device) {

        final int position = updateInternalCollections(device);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public int getPositionByDeviceBarcode(String code) {

        // Linear scan that returns the first device whose code equals the given one; each device
        // needs a non-null code.
        for (int i = 0; i < iFilteredDevices.size(); i++) {
            final Device device = iFilteredDevices.get(i);
            if (device.getCode().equals(code)) {
                return i;
            }
        }
        return NO_POSITION;
    }

    public int getUnfilteredPositionByDeviceBarcode(@NonNull String code) {

        for (int i = 0; i < iDevices.size(); i++) {
            final Device device = iDevices.get(i);
            if (device.getCode().equals(code)) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /**
     * Both the old and the new row are rebound, so one collapses and the other expands.
     * Collapsing, where newPosition is NO_POSITION, is not reported to the listener.
     */
    public void setExpandedPosition(int newPosition) {
        if (iExpandedItemPosition != newPosition) {
            final int previousPosition = iExpandedItemPosition;
            iExpandedItemPosition = newPosition;
            notifyItemChanged(previousPosition);
            notifyItemChanged(newPosition);
            if (iOnItemSelectedListener != null && newPosition != NO_POSITION) {
                iOnItemSelectedListener.onItemSelected(iExpandedItemPosition);
            }
        }
    }

    public int getExpandedPosition() {
        return iExpandedItemPosition;
    }

    /**
     * Replacing the tree changes every row's location path. notifyDataSetChanged therefore rebinds
     * all rows even when applyFilteredDevices finds the device contents unchanged.
     */
    public void updateData(@NonNull List<Device> devices, @NonNull Tree<Location> locationTree) {
        iDevices.clear();
        iDevices.addAll(devices);
        iLocationTree = locationTree;

        // The shown list becomes the new full list, so any active filter is dropped.
        applyFilteredDevices(devices);

        setExpandedPosition(NO_POSITION);
        notifyDataSetChanged();
    }

    public void addDevice(Device device) {
        // Equal sizes are taken to mean no filter is active, so the device is shown. Example: 10
        // devices with 3 shown means it is shown only if isNestedDevice passes.
        if (iDevices.size() ==  iFilteredDevices.size()) {
            iFilteredDevices.add(device);
        } else {
            if (isNestedDevice(device, iFilteredDevices)){
                iFilteredDevices.add(device);
            }
        }
        iDevices.add(device);
        notifyDataSetChanged();
    }

    /**
     * True when any shown device sits at the new device's location or at its location's parent;
     * false for an empty collection.
     */
    private boolean isNestedDevice(@NonNull Device device, @NonNull Collection<Device> devices) {
        for(Device d : devices){
            if (d.getLocationId() == device.getLocation().getParentLocationId() ||
                    d.getLocationId() == device.getLocationId()){
                return true;
            }
        }
        return false;
    }

    private void bindViewHolderDeviceComment(@NonNull ViewHolder viewHolder, @NonNull Device device) {

        // Detaching stops the programmatic setText from reaching afterTextChanged, which would
        // otherwise report the stored note as a user edit.
        viewHolder.iComments.removeTextChangedListener(viewHolder.iCommentsChangeListener);
        viewHolder.iComments.setText(device.getNote());
        viewHolder.iComments.addTextChangedListener(viewHolder.iCommentsChangeListener);
    }

    private void toggleExpandedItem(@NonNull ViewHolder viewHolder) {

        final int itemPosition = viewHolder.getAdapterPosition();
        if (itemPosition != getExpandedPosition()) {
            setExpandedPosition(itemPosition);
        } else {
            setExpandedPosition(NO_POSITION);
        }
    }

    private void applyFilteredDevices(@NonNull List<Device> devices) {
        // Compares by content through Device.equals and ignores order and duplicates. Example:
        // shown [A, B] and new [B, A] count as identical, so the expanded row and scroll state
        // survive.
        final boolean listsAreIdentical = devices.containsAll(iFilteredDevices) &&
                iFilteredDevices.containsAll(devices);
        if (!listsAreIdentical) {
            setExpandedPosition(NO_POSITION);
            iFilteredDevices.clear();
            iFilteredDevices.addAll(devices);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the device by code in both lists. The result is its shown index, or NO_POSITION if
     * it is not shown, so callers notify only visible rows.
     */
    private int updateInternalCollections(@NonNull Device device) {

        final int internalPosition = getUnfilteredPositionByDeviceBarcode(device.getCode());
        if (internalPosition >= 0) {
            iDevices.set(internalPosition, device);
        }

        final int filteredPosition = getPositionByDeviceBarcode(device.getCode());
        if (filteredPosition >= 0) {
            iFilteredDevices.set(filteredPosition, device);
            return filteredPosition;
        }

        return NO_POSITION;
    }

    @DrawableRes
    private int getDrawableForStatus(@NonNull Device.Status status) {
        switch (status) {
            case Normal:
                return R.drawable.ic_device_status_normal_24dp;
            case Problem:
                return R.drawable.ic_device_status_problem_24dp;
            case Broken:
                return R.drawable.ic_device_status_broken_24dp;
            default:
                throw new IllegalArgumentException("Undefined status: " + status);
        }
    }

    private void notifyDeviceCommentChanged(@NonNull Device updatedDevice, @NonNull String comments) {
        // A copy with the new note replaces the stored device without notifyItemChanged, so the
        // row being typed in is not rebound mid-edit. The listener receives the device as it was
        // before the edit, plus the new text.
        updateInternalCollections(new Device.Builder(updatedDevice).setNote(comments).build());
        iListener.onCommentsChanged(updatedDevice, comments);
    }

    private class CommentEditorActionListener implements TextView.OnEditorActionListener {

        private final ViewHolder iViewHolder;

        private CommentEditorActionListener(@NonNull ViewHolder viewHolder) {
            iViewHolder = viewHolder;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            boolean handled = false;
            // Other actions return false so the editor's default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                textView.clearFocus();
                KeyboardHelper.hideSoftKeyboard(textView);
                final int position = iViewHolder.getAdapterPosition();
                if (position >= 0) {
                    final Device updatedDevice = iFilteredDevices.get(position);
                    notifyDeviceCommentChanged(updatedDevice, textView.getText().toString());
                }
                handled = true;
            }
            return handled;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.text_code)
        protected TextView iCode;
        @BindView(R.id.text_name)
        protected TextView iName;
        @BindView(R.id.text_location)
        protected TextView iLocation;
        @BindView(R.id.text_comments)
        protected EditText iComments;
        @BindView(R.id.device_status_image)
        protected ImageView iStatusImageView;
        @BindView(R.id.item_device_clickable_content)
        protected View iClickableView;
        @BindView(R.id.item_device_expandable_content)
        protected View iExpandableView;
        @BindView(R.id.hold_by_text)
        protected TextView iHoldByText;
        @BindView(R.id.hold_by_container)
        protected ViewGroup iContainer;
        /**
         * One watcher per holder, created with it, so removal in bindViewHolderDeviceComment
         * targets the same instance that was added.
         */
        private final TextWatcher iCommentsChangeListener;

        private ViewHolder(@NonNull View itemView, @NonNull OnViewHolderCommentChangedListener listener) {
            super(itemView);
            // Fills the @BindView fields through the generated
            // DevicesExpandableAdapter$ViewHolder_ViewBinding.
            ButterKnife.bind(this, itemView);
            iCommentsChangeListener = createTextWatcher(this, listener);
        }

        @NonNull
        private static TextWatcher createTextWatcher(@NonNull ViewHolder viewHolder, @NonNull OnViewHolderCommentChangedListener listener) {
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    listener.onViewHolderCommentChanged(viewHolder, editable);
                }
            };
        }
    }

    /**
     * Passes the holder rather than a position, so the adapter resolves the position when the edit
     * happens.
     */
    private interface OnViewHolderCommentChangedListener {
        void onViewHolderCommentChanged(@NonNull ViewHolder viewHolder, @NonNull CharSequence comment);
    }

    /**
     * Receives the device as it was before the edit, together with the new comment text.
     */
    public interface OnCommentChangedListener {
        void onCommentsChanged(@NonNull Device device, @NonNull String comment);
    }

    public interface OnItemSelectedListener {
        /**
         * Receives the newly expanded row's position in the shown list; collapsing is not
         * reported.
         */
        void onItemSelected(int position);
    }
}
