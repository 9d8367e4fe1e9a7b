/*
 * Shows, in a ListView, the files that FileManager returns for a path taken from the fragment's
 * arguments, and reports data refreshes and item taps to a listener. setupView runs from
 * onViewCreated; it builds the manager and the adapter and loads the first listing. onResume
 * reloads the listing and pushes it to both the adapter and the listener. The listener comes from
 * the host context in onAttach or from setOnListItemClickListener, and onDetach clears it.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.gui.adapters.ListOfFilesAdapter;
import com.dalnora.internal.inventory.models.FileInfo;
import com.dalnora.internal.inventory.service.reader.FileManager;

import java.util.List;

public class ListOfFilesFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Callbacks to the host: onItemSelected gets the adapter item at the tapped position, and
     * onDataUpdated gets each list loaded in onResume.
     */
    public interface OnListItemClickListener {
        void onItemSelected(@NonNull FileInfo selectedFile);
        void onDataUpdated(List<FileInfo> list);
    }

    @BindView(R.id.list_of_files)
    protected ListView iListView;
    private Unbinder      iUnbinder;

    private static final String PATH_TO_FILES = "path";

    private ListOfFilesAdapter iAdapter;
    private String             iPath;

    private FileManager iFileManager;

    private OnListItemClickListener iListener;

    public static ListOfFilesFragment newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(PATH_TO_FILES, path);

        ListOfFilesFragment fragment = new ListOfFilesFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_of_files, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iUnbinder = ButterKnife.bind(this, view);

        setupView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on setupView having created iFileManager and iAdapter, and on a listener being
        // set, because none of them is null-checked here.
        List<FileInfo> lstOfFiles = iFileManager.getListOfFiles(iPath);
        iAdapter.updateData(lstOfFiles);
        iListener.onDataUpdated(lstOfFiles);
    }

    @Override
    public void onDestroyView() {
        // Removes the click listener while iListView is still bound; unbind nulls the field, so
        // this step must come first.
        iListView.setOnItemClickListener(null);

        iUnbinder.unbind();

        iAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a context that implements the interface replaces the listener, so a listener given
        // through the setter is kept when the host does not implement it.
        if (context instanceof OnListItemClickListener) {
            iListener = (OnListItemClickListener) context;
        }
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        iListener = listener;
    }

    @Override
    public void onDetach() {
        iListener = null;

        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        iListener.onItemSelected(iAdapter.getItem(position));
        iListView.setItemChecked(position, true);
    }

    private void setupView() {
        // Without a path argument, iPath keeps its current value, which is null on a new instance,
        // and that value is still passed to getListOfFiles.
        if (getArguments() != null && getArguments().containsKey(PATH_TO_FILES)) {
            iPath = getArguments().getString(PATH_TO_FILES);
        }

        iFileManager = new FileManager();
        List<FileInfo> listOfFiles = iFileManager.getListOfFiles(iPath);
        iAdapter = new ListOfFilesAdapter(listOfFiles);
        iListView.setAdapter(iAdapter);

        iListView.setOnItemClickListener(this);
    }
}
