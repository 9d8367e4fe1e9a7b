/*
 * Feeds a RecyclerView with two titled sections of ExternalScanner rows: current devices and other
 * available devices. Positions run header, current devices, header, available devices, and every
 * position method derives its section from the size of iCurrentDevices. View types are ViewType
 * ordinals, produced by getItemViewType and turned back into enum values when holders are created
 * and bound. Both lists change only by copying, in the constructor and updateData, and a row click
 * reaches whatever listener is registered at click time.
 */
package com.ralbetix.bluetoothdevicediscoveryactivity.adapter;

import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetix.bluetoothdevicediscoveryactivity.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Copies of the caller's collections; they are replaced as a whole, never edited in place.
     */
    private List<ExternalScanner> iCurrentDevices;
    private List<ExternalScanner> iAvailableDevices;

    @Nullable
    private OnItemClickListener iOnItemClickListener;

    public DeviceListAdapter(@NonNull Collection<ExternalScanner> aCurrentDevices, @NonNull Collection<ExternalScanner> aAnotherDevices) {
        iCurrentDevices = new ArrayList<>(aCurrentDevices);
        iAvailableDevices = new ArrayList<>(aAnotherDevices);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup aViewGroup, int aViewType) {
        // An ordinal of ViewType, as getItemViewType returned it.
        ViewType viewType = ViewType.values()[aViewType];

        switch (viewType) {
            case Header:
                return createHeaderViewHolder(aViewGroup);
            case Item:
            default:
                return createDeviceViewHolder(aViewGroup);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder aViewHolder, int aPosition) {
        // The type is recomputed from the position, so the casts in prepareHeader and prepareItem
        // match the holder that onCreateViewHolder made for that type.
        ViewType viewType = ViewType.values()[getItemViewType(aPosition)];

        switch (viewType) {
            case Header:
                if (aPosition == 0) {
                    // A header is drawn gray when its section is empty and in the primary dark
                    // color otherwise.
                    prepareHeader(aViewHolder, R.string.device_list_scanners_header, iCurrentDevices.isEmpty() ? R.color.colorGray : R.color.colorPrimaryDark);
                } else {
                    prepareHeader(aViewHolder, R.string.device_list_devices_header, iAvailableDevices.isEmpty() ? R.color.colorGray : R.color.colorPrimaryDark);
                }
                break;
            case Item:
            default:
                // With 2 current and 3 available devices, positions 1 and 2 map to current indexes
                // 0 and 1, the second header sits at 3, and positions 4 to 6 map to available
                // index position - 3 - 1, that is 0 to 2.
                if (aPosition < iCurrentDevices.size() + 1) {
                    prepareItem(aViewHolder, iCurrentDevices.get(aPosition - 1));
                } else {
                    prepareItem(aViewHolder, iAvailableDevices.get(aPosition - (iCurrentDevices.size() + 1) - 1));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Current devices plus their header
        int itemCount = iCurrentDevices.size() + 1;
        // Other devices plus their header
        itemCount += iAvailableDevices.size() + 1;
        // Both header rows are always counted, so empty lists still give 2 items.
        return itemCount;
    }

    @Override
    public int getItemViewType(int aPosition) {
        return (isHeaderPosition(aPosition) ? ViewType.Header : ViewType.Item).ordinal();
    }

    public void updateData(Collection<ExternalScanner> aCurrentDevices, Collection<ExternalScanner> aAnotherDevices) {
        iCurrentDevices = new ArrayList<>(aCurrentDevices);
        iAvailableDevices = new ArrayList<>(aAnotherDevices);
        // Rebinds everything, since the new lists are not compared with the old ones.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener aOnItemClickListener) {
        iOnItemClickListener = aOnItemClickListener;
    }

    private boolean isHeaderPosition(int aPosition) {
        // The second header follows the last current device, landing at position 1 when the
        // current list is empty.
        return aPosition == 0 || aPosition == iCurrentDevices.size() + 1;
    }

    private HeaderViewHolder createHeaderViewHolder(ViewGroup aViewGroup) {
        LayoutInflater inflater = LayoutInflater.from(aViewGroup.getContext());
        View headerView = inflater.inflate(R.layout.list_header_item, aViewGroup, false);
        return new HeaderViewHolder(headerView);
    }

    private DeviceViewHolder createDeviceViewHolder(ViewGroup aViewGroup) {
        LayoutInflater inflater = LayoutInflater.from(aViewGroup.getContext());
        View itemView = inflater.inflate(R.layout.device_list_layout_item, aViewGroup, false);
        return new DeviceViewHolder(itemView);
    }

    private void prepareHeader(RecyclerView.ViewHolder aHolder, @StringRes int aHeader, @ColorRes int aColor) {
        HeaderViewHolder castViewHolder = (HeaderViewHolder) aHolder;
        castViewHolder.iHeader.setText(aHeader);
        // Resolves the color resource through the item view's resources.
        castViewHolder.iHeader.setTextColor(castViewHolder.itemView.getResources().getColor(aColor));
    }

    private void prepareItem(RecyclerView.ViewHolder aHolder, @NonNull final ExternalScanner aScanner) {
        DeviceViewHolder castViewHolder = (DeviceViewHolder) aHolder;
        castViewHolder.iDeviceName.setText(aScanner.getScannerName());
        int scannerStatus = -1;

        // Maps each status to its label string; each ExternalScannerStatus value has its own case.
        switch (aScanner.getScannerStatus()) {
            case Paired:
                scannerStatus = R.string.device_list_device_status_paired;
                break;
            case Disconnected:
                scannerStatus = R.string.device_list_device_status_disconnected;
                break;
            case Pairing:
                scannerStatus = R.string.device_list_device_status_pairing;
                break;
            default:
                break;
        }
        castViewHolder.iDeviceStatus.setText(scannerStatus);

        // The listener field is read at click time, so a listener set after binding still gets
        // clicks and a null one ignores them; rebinding replaces this click handler, so the
        // scanner reported is the one bound last.
        aHolder.itemView.setOnClickListener(view -> {
            if (iOnItemClickListener != null) {
                iOnItemClickListener.onItemClicked(aScanner);
            }
        });
    }

    /**
     * Declaration order matters: the ordinals are the view type integers handed to RecyclerView.
     */
    private enum ViewType {
        Header, Item
    }

    public interface OnItemClickListener {
        void onItemClicked(ExternalScanner aScanner);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView iHeader;

        public HeaderViewHolder(View aHeaderView) {
            super(aHeaderView);
            // The header layout must contain a TextView with id title.
            iHeader = aHeaderView.findViewById(R.id.title);
        }
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        protected TextView iDeviceName;
        protected TextView iDeviceStatus;

        public DeviceViewHolder(View aItemView) {
            super(aItemView);
            // The item layout must contain TextViews with ids device_name and device_status.
            iDeviceName = aItemView.findViewById(R.id.device_name);
            iDeviceStatus = aItemView.findViewById(R.id.device_status);
        }
    }
}
