/*
 * Supplies spinner rows for choosing a device status. The factory wraps the caller's context in
 * the given style, reads the status labels from a string array and builds the adapter over them.
 * Each row shows its label with a status icon at the start side, tinted with the label's own text
 * colors. A row's position is the Device.Status ordinal, so the label array must follow the enum's
 * declaration order.
 */
package com.dalnora.internal.inventory.gui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.widget.TextViewCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.utils.Drawables;

import java.util.Arrays;
import java.util.List;

public final class DeviceStatusAdapter extends BaseAdapter {

    /**
     * Label for each row; index i labels the status whose ordinal is i.
     */
    private final List<CharSequence> iEntries;
    private final int iItemResourceId;
    /**
     * Comes from the themed context, so inflated rows take on statusStyle.
     */
    private LayoutInflater  iLayoutInflater;

    @NonNull
    public static DeviceStatusAdapter createAdapter(@NonNull Context context, @StyleRes int statusStyle) {
        // The wrapper applies statusStyle to resources and inflation, which also sets the text
        // colors the icons are later tinted with.
        final Context themedContext = new ContextThemeWrapper(context, statusStyle);
        final CharSequence[] entries = themedContext.getResources().getTextArray(
                R.array.fragment_scan_device_status_entries);
        // Arrays.asList gives a fixed-size list backed by the array; nothing here adds or removes
        // entries.
        return new DeviceStatusAdapter(themedContext, R.layout.spinner_item_device_status, Arrays.asList(entries));
    }

    private DeviceStatusAdapter(@NonNull Context context, @LayoutRes int itemResourceId, @NonNull List<CharSequence> entries) {
        iLayoutInflater = LayoutInflater.from(context);
        iEntries = entries;
        iItemResourceId = itemResourceId;
    }

    @Override
    public int getCount() {
        return iEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return iEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids because the entry list never changes.
        return position;
    }

    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        final View view;
        final ViewHolder holder;
        // A new row is inflated with attachToRoot false so the spinner attaches it itself. The
        // holder is stored in the tag. A recycled view must come from this adapter or the tag cast
        // fails.
        if (convertView == null) {
            view = iLayoutInflater.inflate(iItemResourceId, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        updateItem(holder, position);
        return view;
    }

    @NonNull
    public Device.Status getStatusForPosition(int position) {
        // Maps a row to a status by declaration order: position 0 gives the first constant. A
        // position past the last constant throws ArrayIndexOutOfBoundsException.
        return Device.Status.values()[position];
    }

    public int getPositionForStatus(@NonNull Device.Status status) {
        // Inverse of getStatusForPosition; a spinner selection set with it lands on the matching
        // label row.
        return status.ordinal();
    }

    private void updateItem(@NonNull ViewHolder viewHolder, int position) {
        final Context context = viewHolder.iTextView.getContext();
        // Tinting with the label's ColorStateList makes the icon follow the text color in each
        // state, such as disabled or selected.
        final Drawable drawable = getDrawableForStatusWithTint(getStatusForPosition(position), context,
                viewHolder.iTextView.getTextColors());
        // Relative placement puts the icon at the start edge, which is on the right in
        // right-to-left layouts.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(viewHolder.iTextView, drawable, null, null, null);
        viewHolder.iTextView.setText(String.valueOf(getItem(position)));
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
                // Reached only if Device.Status has a constant not handled above.
                throw new IllegalArgumentException("Undefined status: " + status);
        }
    }

    @NonNull
    private Drawable getDrawableForStatusWithTint(@NonNull Device.Status status, @NonNull Context context, @NonNull ColorStateList tint) {
        final int iconId = getDrawableForStatus(status);
        return Drawables.fromResourcesTinted(context, iconId, tint);
    }

    private static final class ViewHolder {
        private final TextView iTextView;

        private ViewHolder(@NonNull View view) {
            // The row layout must contain android.R.id.text1; otherwise findViewById returns null
            // and updateItem fails.
            iTextView = view.findViewById(android.R.id.text1);
        }
    }

}
