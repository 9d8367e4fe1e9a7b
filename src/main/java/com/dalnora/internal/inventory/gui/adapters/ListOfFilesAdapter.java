/*
 * Shows a list of files, each row with its name and a date formatted by DateUtils. Rows reuse
 * inflated views through a holder kept in the view's tag. updateData swaps in a new list and asks
 * the list view to redraw.
 */
package com.dalnora.internal.inventory.gui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.models.FileInfo;
import com.dalnora.internal.inventory.utils.DateUtils;

import java.util.List;

public class ListOfFilesAdapter extends BaseAdapter {

    /**
     * Held by reference; changes the caller makes to this list show only after
     * notifyDataSetChanged.
     */
    private List<FileInfo> iFiles;

    public ListOfFilesAdapter(List<FileInfo> files){
        iFiles = files;
    }

    @Override
    public int getCount() {
        return iFiles.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return iFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a file across updateData.
        return position;
    }

    public void updateData(List<FileInfo> fileInfos){
        iFiles = fileInfos;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Holder holder;
        // A new inflater is obtained from the parent's context on every call.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (convertView == null){
            view = layoutInflater.inflate(R.layout.item_content_files, parent, false);
            holder = new Holder();
            holder.iName = view.findViewById(R.id.text_name_file);
            // Set once at inflation; the selected state lets a marquee-ellipsized name scroll.
            holder.iName.setSelected(true);

            holder.iDate = view.findViewById(R.id.text_file_date);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }
        holder.iName.setText(iFiles.get(position).getFileName());
        // The file's long date value is turned into display text by DateUtils.
        holder.iDate.setText(DateUtils.getStringFromLong(iFiles.get(position).getDate()));
        return view;
    }

    private static class Holder {
        public TextView iName;
        public TextView iDate;
    }
}
