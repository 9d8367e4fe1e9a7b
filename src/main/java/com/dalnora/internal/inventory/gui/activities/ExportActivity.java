/*
 * Screen that writes the inventory data to a named file in the export folder once storage
 * permission is granted. onCreate binds the views, builds a DatabaseEngine and an ExportManager,
 * and puts a dated default name in the field's hint. It then either shows the list of existing
 * export files or asks for permission. A name typed by the user, or the hint when the field is
 * empty, must end in .txt or .xml, and an existing name needs confirmation. Picking a listed file
 * exports to that name directly. The export runs on a background thread, and its result dialog
 * closes the screen on success.
 */
package com.dalnora.internal.inventory.gui.activities;

import android.Manifest.permission;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.fragments.ListOfFilesFragment;
import com.dalnora.internal.inventory.models.DataSourceType;
import com.dalnora.internal.inventory.models.ExportState;
import com.dalnora.internal.inventory.models.FileInfo;
import com.dalnora.internal.inventory.service.writer.ExportManager;
import com.dalnora.internal.inventory.utils.DateUtils;

import java.util.Calendar;
import java.util.List;

public class ExportActivity extends AppCompatActivity
        implements ListOfFilesFragment.OnListItemClickListener {

    /**
     * The only extensions isWrongExtension accepts; the match is case-sensitive, so a.TXT is
     * rejected.
     */
    private static final String      TXT = "txt";
    private static final String      XML = "xml";
    private static final String      TAG = ExportActivity.class.getName();
    /**
     * Matched in onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 18;

    /**
     * Replaced, never changed in place: exportDataToFile resets it to a File export not yet done,
     * and notifyExportResult rebuilds it with the outcome, which the OK button then reads.
     */
    public ExportState iExportState;
    /**
     * Created by showProgressDialog before every export and dismissed in notifyExportResult.
     */
    ProgressDialog   iRingProgressDialog;

    @BindView(R.id.export_file)
    protected EditText   iExportFileNameEditText;
    @BindView(R.id.export_button)
    protected ImageButton iExportButton;
    @BindView(R.id.export_info2)
    protected TextView    iExportFileInfo;

    private ExportManager iExportManager;
    private Unbinder      iUnbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        // Must follow setContentView so the annotated fields find their views; the Unbinder is
        // released in onDestroy.
        iUnbinder = ButterKnife.bind(this);
        final ActionBar lBar = getSupportActionBar();
        lBar.setDisplayHomeAsUpEnabled(true);

        // Builds iExportManager and iExportState before setupViews wires the button whose handler
        // uses them.
        setupComponents();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        iUnbinder.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // The Up arrow closes the screen, and the call still passes on to the superclass.
        if (aItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(aItem);
    }

    @Override
    public void onRequestPermissionsResult(final int aRequestCode,
                                           @NonNull final String[] aPermissions,
                                           @NonNull final int[] aResults) {
        super.onRequestPermissionsResult(aRequestCode, aPermissions, aResults);

        switch (aRequestCode) {
        case STORAGE_PERMISSIONS_REQUEST_CODE: {
                // Only the first result, for the first permission requested, decides the outcome.
                // A grant enables the button and shows the file list; a denial disables the
                // button.
                if (aResults.length > 0 && aResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iExportButton.setEnabled(true);
                    showExportedFilesListFragment();
                } else {
                    iExportButton.setEnabled(false);
                }
                break;
            }
        default:
            break;
        }
    }


    @Override
    public void onItemSelected(@NonNull FileInfo aFileInfo) {
        showProgressDialog();
        exportDataToFile(aFileInfo.getFileName());
    }

    @Override
    public void onDataUpdated(List<FileInfo> aData) {
        // Grays the info text when the folder holds no files and uses the dark primary color
        // otherwise.
        iExportFileInfo.setTextColor(getResources().getColor(aData.isEmpty() ?
                                                             R.color.colorGray :
                                                             R.color.colorPrimaryDark));
    }

    private void handleExportBtnClicked() {
        // Button path: the name comes from the field or its hint, followed by the extension check
        // and then the duplicate check.
        String lFileName = getExportFileName();
        exportToFile(lFileName);
    }

    private void exportToFile(String aFileName) {
        // A bad extension only shows a dialog; no export starts.
        if (isWrongExtension(aFileName)) {
            AlertDialog.Builder lAlertDialog = new AlertDialog.Builder(this);
            lAlertDialog.setMessage(R.string.wrong_extension)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
        } else {
            tryStartExportToFile(aFileName);
        }
    }

    @NonNull
    private String getExportFileName() {
        String lFileName = iExportFileNameEditText.getText().toString();

        // An empty field falls back to the hint set in setupViews, which is a date string followed
        // by _Inventory.txt.
        if (lFileName.isEmpty()) {
            lFileName = (String) iExportFileNameEditText.getHint();
        }
        return lFileName;
    }

    private void showExportedFilesListFragment() {
        FragmentManager lFragmentManager = getSupportFragmentManager();
        FragmentTransaction lTransaction = lFragmentManager.beginTransaction();
        ListOfFilesFragment lFragment = (ListOfFilesFragment) lFragmentManager
                .findFragmentById(R.id.export_list);

        // The list fragment is added once; later grants keep the existing one.
        // commitAllowingStateLoss does not throw if the state was already saved when the
        // permission callback arrives.
        if (lFragment == null) {
            lTransaction.replace(R.id.export_list,
                                 ListOfFilesFragment.newInstance(ExportManager
                                                                     .getFullPathToExportFolder()));
            lTransaction.commitAllowingStateLoss();
        }
    }

    private void tryStartExportToFile(@NonNull String aFileName) {
        // Throws IllegalArgumentException when write permission is not granted at the moment of
        // the click.
        Preconditions.checkArgument(isStoragePermissionsGranted(this));

        // Exact name match against the export folder's current files; a match asks the user before
        // going on.
        if (isFileExists(iExportManager.getListOfFiles(), aFileName)) {
            AlertDialog.Builder lAlertDialog = new AlertDialog.Builder(this);

            lAlertDialog.setMessage(R.string.dublicate_file_name)
                        .setPositiveButton(R.string.continue_action, (dialog, which) -> {
                            showProgressDialog();
                            // Reads the field again instead of using aFileName, so an edit made
                            // while the dialog was open is what gets exported.
                            exportDataToFile(getExportFileName());
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
        } else {
            showProgressDialog();
            exportDataToFile(aFileName);
        }
    }

    private void exportDataToFile(@NonNull String aFileName) {
        // Marks this run as a file export not yet done; notifyExportResult keeps the source type
        // and continue flag from this state.
        iExportState = new ExportState(DataSourceType.File, false, false);
        // A handler on the main looper carries the result from the background thread back to the
        // UI thread.
        final Handler lHandler = new Handler(getMainLooper());

        // AsyncTask.execute uses the shared serial executor, so a second export waits for the
        // first to end.
        AsyncTask.execute(() -> {
            final boolean isWellDone = iExportManager.exportData(aFileName);
            lHandler.post(() -> {
                // A screen closed meanwhile shows nothing; the file is written all the same.
                if (!isDestroyed()) {
                    notifyExportResult(isWellDone);
                }
            });
        });
    }

    private void setupComponents() {
        DatabaseEngine lDBManager = new DatabaseEngine(this);

        iExportManager = new ExportManager(lDBManager);
        iExportState = new ExportState();
    }

    private void setupViews() {
        // The suggested name is the current time formatted by DateUtils plus _Inventory.txt, so it
        // passes the extension check.
        String lNameOfExportFile =
                DateUtils.getStringFromLong(Calendar.getInstance().getTimeInMillis()) +
                "_Inventory.txt";
        iExportFileNameEditText.setHint(lNameOfExportFile);

        iExportButton.setOnClickListener(aView -> handleExportBtnClicked());

        // Checks write permission; without it, the permission request is shown and the list waits
        // for onRequestPermissionsResult.
        if (isStoragePermissionsGranted(this)) {
            showExportedFilesListFragment();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Linear, exact and case-sensitive name match; an empty list means no duplicate.
     */
    private boolean isFileExists(List<FileInfo> aListOfFiles,
                                 String aFileName) {
        boolean lIsFileExist = false;

        for (FileInfo lFileInfo : aListOfFiles) {
            if (lFileInfo.getFileName().equals(aFileName)) {
                lIsFileExist = true;
                break;
            }
        }
        return lIsFileExist;
    }

    private boolean isWrongExtension(String aFileName) {
        boolean    lIsWrongExtension = true;
        // Takes the text after the last dot. report.xml gives xml and passes, and archive.tar.txt
        // gives txt and passes. notes has no dot and fails, and notes. gives an empty extension
        // and fails.
        final int  lPoint            = aFileName.lastIndexOf(".");
        String     lExtension;

        if (lPoint != -1) {
            lExtension = aFileName.substring(lPoint + 1, aFileName.length());
            if (lExtension.equals(XML) || lExtension.equals(TXT)) {
                lIsWrongExtension = false;
            }
        }
        return lIsWrongExtension;
    }

    private void showProgressDialog() {
        // Indeterminate and not cancelable, so the user cannot leave it until notifyExportResult
        // dismisses it.
        iRingProgressDialog = ProgressDialog.show(this,
                                                  getString(R.string.loading_title),
                                                  getString(R.string.loading_export),
                                                  true);
        iRingProgressDialog.setCancelable(false);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                                          new String[]{
                                                  permission.READ_EXTERNAL_STORAGE,
                                                  permission.WRITE_EXTERNAL_STORAGE
                                          },
                                          STORAGE_PERMISSIONS_REQUEST_CODE);
    }

    private boolean isStoragePermissionsGranted(Context aContext) {
        // Checks only WRITE_EXTERNAL_STORAGE, although requestStoragePermission asks for read and
        // write.
        final int lPermission = ContextCompat.checkSelfPermission(aContext,
                                                                  permission.WRITE_EXTERNAL_STORAGE);

        return lPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyExportResult(boolean aIsWellDone) {
        // Runs on the main thread once the background export returns.
        iRingProgressDialog.dismiss();

        DataSourceType lDataSourceType = iExportState.getDataSourceType();
        boolean lContinueExport = iExportState.isContinueExport();
        // Keeps the source type and continue flag, and records whether the export succeeded.
        iExportState = new ExportState(lDataSourceType, aIsWellDone, lContinueExport);

        // On success with a source that is neither Server nor File, the message stays empty. With
        // File, as exportDataToFile sets it, the file-done text is shown.
        String lMsgResult = "";
        if (aIsWellDone) {
            switch (iExportState.getDataSourceType()) {
            case Server:
                lMsgResult = getResources().getString(R.string.server_export_done);
                break;
            case File:
                lMsgResult = getResources().getString(R.string.file_export_done);
                break;
            default:
                break;
            }
        } else {
            lMsgResult = getResources().getString(R.string.error_export);
        }

        AlertDialog.Builder lAlertDialog = new AlertDialog.Builder(this);
        lAlertDialog.setMessage(lMsgResult)
                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                     // OK closes the screen only after success, so after a failure the user stays
                     // and can retry.
                     if (iExportState.isWellDone()) {
                         finish();
                     }
                    })
                    .show();
    }
}
