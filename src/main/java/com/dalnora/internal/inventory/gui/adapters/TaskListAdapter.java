/*
 * Shows two lists of ServerTaskData in one RecyclerView as a flat sequence: a header, the server
 * tasks, a second header, then the available tasks. getItemViewType and onBindViewHolder map each
 * flat position to a section using the same arithmetic on the server list size, and
 * onCreateViewHolder inflates a header or item row from the view type ordinal. The adapter keeps
 * its own lists, which updateData refills before redrawing everything. Clicking an item row
 * reports its data to the listener given through setOnItemSelectedListener.
 */
package com.dalnora.internal.inventory.gui.adapters;

import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.models.ServerTaskData;
import com.dalnora.internal.inventory.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for prepared and available server tasks, each section preceded by a header
 */
public class TaskListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types are passed to RecyclerView as ordinals of this enum and turned back with
     * values()[viewType], so both directions depend on this declaration order.
     */
    enum ItemViewType {
        Header,
        Item
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.header_title)
        protected TextView iTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.task_name_text)
        protected TextView iName;
        @BindView(R.id.task_date_text)
        protected TextView iDate;

        public ItemViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Called when an item row is tapped, with the ServerTaskData bound to that row.
     */
    public interface OnItemSelectedListener {
        void onSelected(@NonNull ServerTaskData data);
    }

    @NonNull
    private final List<ServerTaskData> iAvailableTaskDataList;

    @NonNull
    private final List<ServerTaskData> iServerTaskDataList;

    @Nullable
    private OnItemSelectedListener iOnItemSelectedListener;

    /**
     * Copies both lists, so later changes to the caller's lists do not reach the adapter until
     * updateData is called.
     */
    public TaskListAdapter(@NonNull List<ServerTaskData> availableTaskDataList, @NonNull List<ServerTaskData> serverTaskDataList) {
        iAvailableTaskDataList = new ArrayList<>(availableTaskDataList);
        iServerTaskDataList = new ArrayList<>(serverTaskDataList);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than Header falls through to an item row.
        switch (ItemViewType.values()[viewType]) {
            case Header:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.task_list_header, parent, false));

            case Item:
            default:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.task_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        switch (ItemViewType.values()[getItemViewType(position)]) {
            case Header: {
                // Position 0 is the prepared-tasks header, and the only other header position is
                // the available-tasks header. Each header turns gray when its own section is empty
                // and uses colorPrimaryDark otherwise.
                if (position == 0) {
                    prepareHeader(viewHolder, R.string.new_server_import_prepared_tasks_list_header, iServerTaskDataList.isEmpty() ?  R.color.colorGray : R.color.colorPrimaryDark);
                } else {
                    prepareHeader(viewHolder, R.string.new_server_import_available_tasks_list_header, iAvailableTaskDataList.isEmpty() ? R.color.colorGray : R.color.colorPrimaryDark);
                }
                break;
            }

            case Item:
            default: {
                // Example with 2 server tasks: positions 1 and 2 map to server indices 0 and 1,
                // and position 3 is the second header. Position 4 maps to available index 4 - (2 +
                // 1) - 1 = 0.
                if (position < iServerTaskDataList.size() + 1) {
                    prepareItem(viewHolder, iServerTaskDataList.get(position - 1), iOnItemSelectedListener);
                } else {
                    prepareItem(viewHolder, iAvailableTaskDataList.get(position - (iServerTaskDataList.size() + 1) - 1), iOnItemSelectedListener);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ItemViewType.Header.ordinal();
        } else if (position == iServerTaskDataList.size() + 1) {
            return ItemViewType.Header.ordinal();
        } else {
            return ItemViewType.Item.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        // Both header rows are always counted, so with both lists empty the count is 2 and only
        // the two gray headers show.
        return iServerTaskDataList.size() + 1 + iAvailableTaskDataList.size() + 1;
    }

    /**
     * Refills the same list objects, so lists returned earlier by the getters show the new
     * contents. notifyDataSetChanged rebinds every row because no finer change is reported.
     */
    public void updateData(@NonNull List<ServerTaskData> availableTaskDataList, @NonNull List<ServerTaskData> serverTaskDataList) {
        iAvailableTaskDataList.clear();
        iAvailableTaskDataList.addAll(availableTaskDataList);

        iServerTaskDataList.clear();
        iServerTaskDataList.addAll(serverTaskDataList);

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy. Changing it without a notify call leaves the
     * rows out of step with the data.
     */
    @NonNull
    public List<ServerTaskData> getAvailableTaskDataList() {
        return iAvailableTaskDataList;
    }

    @NonNull
    public List<ServerTaskData> getServerTaskDataList() {
        return iServerTaskDataList;
    }

    /**
     * True when at least one section holds a task; the two header rows do not count.
     */
    public boolean isDataAvailable() {
        return !iAvailableTaskDataList.isEmpty() || !iServerTaskDataList.isEmpty();
    }

    private void prepareHeader(RecyclerView.ViewHolder viewHolder, @StringRes int title, @ColorRes int textColorRes) {
        // The cast relies on getItemViewType having reported Header for this position.
        final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

        holder.iTitle.setText(title);
        holder.iTitle.setTextColor(holder.itemView.getResources().getColor(textColorRes));
    }

    private void prepareItem(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ServerTaskData data, @Nullable OnItemSelectedListener listener) {
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;

        holder.iDate.setText(DateUtils.getStringFromLong(data.getDate()));
        holder.iName.setText(data.getName());

        // The listener is captured when the row is bound, so a listener set later only reaches
        // rows bound after that. A null listener makes taps do nothing.
        holder.itemView.setOnClickListener(view -> {

            if (listener != null) {
                listener.onSelected(data);
            }
        });
    }

    public void setOnItemSelectedListener(@Nullable OnItemSelectedListener iOnItemSelectedListener) {
        this.iOnItemSelectedListener = iOnItemSelectedListener;
    }
}
