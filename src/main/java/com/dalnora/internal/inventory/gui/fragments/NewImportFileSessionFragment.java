/*
 * Lists the import files and, when one is picked, imports it into the local database, first
 * closing any open server task. The host activity supplies the callbacks, the service locator and
 * navigation control, and the setup in onViewCreated must finish before a file can be picked. A
 * pick either imports at once or asks for confirmation in a dialog. The import is one Rx
 * Completable: an optional sync plus a task-status update, then a background file import, with the
 * progress bar, navigation and menu switched around it. The subscription and any dialog are shared
 * state that onDestroyView tears down.
 */
package com.dalnora.internal.inventory.gui.fragments;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.models.FileInfo;
import com.dalnora.internal.inventory.models.ServerTaskData;
import com.dalnora.internal.inventory.service.DeviceWorker;
import com.dalnora.internal.inventory.service.background.SyncAdapter;
import com.dalnora.internal.inventory.service.network.TaskService;
import com.dalnora.internal.inventory.service.reader.ImportManager;
import com.dalnora.internal.inventory.utils.NetworkUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class NewImportFileSessionFragment extends BaseFragment implements ListOfFilesFragment.OnListItemClickListener {

    /**
     * Key under which the initial file list is stored in the child list fragment's arguments
     * bundle.
     */
    private static final String LIST_OF_FILES = "listOfFiles";

    private static final String IMPORT_IN_PROGRESS = "import_in_progress";
    /**
     * Request code passed with the storage permission request.
     */
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 11;
    /**
     * API 33; from this level on, registerSyncReceiver uses the overload that takes receiver
     * flags.
     */
    private static final int API_LEVEL_RECEIVER_FLAGS = Build.VERSION_CODES.TIRAMISU;

    @BindView(R.id.progressBar)
    protected ProgressBar iProgressBar;
    @BindView(R.id.contentPanel)
    protected ViewGroup iContainer;
    @BindView(R.id.import_info)
    protected TextView iListHeader;
    /**
     * Starts as an empty disposable so onDestroyView can dispose it even if no import ever ran;
     * each importData call replaces it.
     */
    private Disposable iFileImportSubscription;
    private IServiceLocator iServiceLocator;
    private OnImportCompletedFragmentListener iListener;
    private OnChangeToServerImportTypeListener iOnChangeToServerImportTypeListener;
    private OnImportFileSessionFragmentListener iOnImportFileSessionFragmentListener;
    private ImportManager iImportManager;
    private Unbinder iUnbinder;
    private TaskService iTaskService;
    private DatabaseEngine iDatabaseEngine;
    /**
     * The one dialog currently shown, either the confirmation or the import error; it is dismissed
     * and cleared before another replaces it.
     */
    private DialogInterface iDialog;
    /**
     * The most recently started import task; loadFile keeps its own copy for cancellation.
     */
    private BackgroundImport iBackgroundWorker;

    public static NewImportFileSessionFragment newInstance() {
        NewImportFileSessionFragment pFragment = new NewImportFileSessionFragment();
        FragmentTraits.setTitleIdToFragment(pFragment, R.string.import_from_file_fragment_title);
        return pFragment;
    }

    public NewImportFileSessionFragment() {
        iFileImportSubscription = Disposables.empty();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Every check is made on the same host context, and each fails with
        // IllegalArgumentException if the host does not implement that interface.
        Preconditions.checkArgument(context instanceof OnImportCompletedFragmentListener, "%s must implement %s", context,
                OnImportCompletedFragmentListener.class);
        iListener = (OnImportCompletedFragmentListener) context;
        Preconditions.checkArgument(context instanceof OnChangeToServerImportTypeListener, "%s must implement %s", context,
                OnChangeToServerImportTypeListener.class);
        iOnChangeToServerImportTypeListener = (OnChangeToServerImportTypeListener) context;
        Preconditions.checkArgument(context instanceof IServiceLocator, "%s must implement %s", context,
                IServiceLocator.class);
        iServiceLocator = (IServiceLocator) context;
        Preconditions.checkArgument(context instanceof OnImportFileSessionFragmentListener, "%s must implement %s", context,
                OnImportFileSessionFragmentListener.class);
        iOnImportFileSessionFragmentListener = (OnImportFileSessionFragmentListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater pInflater, @Nullable final ViewGroup pContainer, @Nullable final Bundle pSavedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the switch-to-network item never
        // appears.
        super.setHasOptionsMenu(true);
        return pInflater.inflate(R.layout.fragment_new_session, pContainer, false);
    }

    @Override
    public void onViewCreated(@NonNull final View pView, @Nullable final Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        // The import manager must exist before setupView reads the file list, and the views must
        // be bound before setupView calls hideProgress.
        iImportManager = new ImportManager(iServiceLocator.getCurrentDatabaseEngine());
        iUnbinder = ButterKnife.bind(this, pView);
        iTaskService = new TaskService(getContext(), iServiceLocator.getCurrentDatabaseEngine());

        setupComponents();
        setupView();
        requestStoragePermission();
    }

    @Override
    public void onCreateOptionsMenu(final Menu pMenu, final MenuInflater pInflater) {
        super.onCreateOptionsMenu(pMenu, pInflater);
        pInflater.inflate(R.menu.menu_import_file_session, pMenu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu pMenu) {
        super.onPrepareOptionsMenu(pMenu);
        // The switch item is visible only while the progress bar is gone; showProgress and
        // hideProgress invalidate the menu so this runs again.
        pMenu.findItem(R.id.action_switch_to_network).setVisible(iProgressBar.getVisibility() == View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        if (pItem.getItemId() != R.id.action_switch_to_network) {
            return super.onOptionsItemSelected(pItem);
        }
        // Closes a pending confirmation or error dialog before the host swaps to the server
        // import.
        dismissDialogIfNeeded();
        iOnChangeToServerImportTypeListener.onChangeToServerImportType();
        return true;
    }

    @Override
    public void onDestroyView() {
        // Disposing runs the cancellables set in synchronize and loadFile, so the sync receiver is
        // unregistered and a running import task is cancelled.
        iFileImportSubscription.dispose();

        iDatabaseEngine = null;
        iTaskService = null;

        dismissDialogIfNeeded();

        // After unbinding, the bound view fields are null, which hideProgress checks for.
        iUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Drops the host references taken in onAttach.
        iServiceLocator = null;
        iOnChangeToServerImportTypeListener = null;
        iListener = null;
        iOnImportFileSessionFragmentListener = null;
        super.onDetach();
    }

    @Override
    public void onItemSelected(@NonNull final FileInfo pFileInfo) {
        // A database with no devices counts as a first launch and imports without asking;
        // otherwise the user must confirm in a dialog first.
        if (isFirstLaunch()) {
            importData(pFileInfo);
        } else {
            dismissDialogIfNeeded();
            iDialog = prepareDialogToFetchTask(pFileInfo);
        }
    }

    @Override
    public void onDataUpdated(final List<FileInfo> pData) {
        // The header turns gray when the list is empty and primary dark otherwise.
        iListHeader.setTextColor(getResources().getColor(pData.isEmpty() ? R.color.colorGray : R.color.colorPrimaryDark));
    }

    private DialogInterface prepareDialogToFetchTask(@NonNull final FileInfo pFileInfo) {
        // A null or empty token gives the new-scan question with a Continue button; any other
        // token gives the finish question with a Finish button.
        String pToken = iServiceLocator.getCurrentDatabaseEngine().getTaskToken();
        @StringRes int messageId = Strings.isNullOrEmpty(pToken) ? R.string.question_new_scan : R.string.question_new_scan_finish;
        @StringRes int buttonId = Strings.isNullOrEmpty(pToken) ? R.string.continue_action : R.string.finish;

        // Only the positive button starts the import; Cancel just closes the dialog.
        return new AlertDialog.Builder(requireContext(), 0)
                .setMessage(messageId)
                .setPositiveButton(buttonId, (dialog, which) -> importData(pFileInfo))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only forwards to the superclass; the permission result does not change anything here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setupView() {
        addListOfFilesFragment();
        hideProgress();
    }

    private void setupComponents() {
        // A separate engine from the locator's; importData reads the task token from this one.
        iDatabaseEngine = new DatabaseEngine(this.getContext());
    }

    private void dismissDialogIfNeeded() {
        if (iDialog != null) {
            iDialog.dismiss();
            iDialog = null;
        }
    }

    /**
     * Reuses a child list fragment already in the container, for example after recreation, and
     * builds a new one holding the file list only when none is found; the click listener is set in
     * both cases.
     */
    private void addListOfFilesFragment() {
        List<FileInfo> pFileInfoList = iImportManager.getListOfFiles();
        FragmentManager pFragmentManager = getChildFragmentManager();
        FragmentTransaction pTransaction = pFragmentManager.beginTransaction();
        ListOfFilesFragment pFragment = (ListOfFilesFragment) pFragmentManager.findFragmentById(R.id.import_list);
        if (pFragment == null) {
            pFragment = ListOfFilesFragment.newInstance(ImportManager.getFullPathToImportFolder());
            Bundle pBundle = pFragment.getArguments();
            pBundle.putParcelableArrayList(LIST_OF_FILES, new ArrayList<>(pFileInfoList));
            pFragment.setArguments(pBundle);
            pTransaction.replace(R.id.import_list, pFragment);
            // Unlike commit, this does not throw if the state is already saved, though the
            // transaction may then be lost.
            pTransaction.commitAllowingStateLoss();
        }
        pFragment.setOnListItemClickListener(this);
    }

    /**
     * Order matters: the previous task is finished first, then control moves to the main thread,
     * because AsyncTask must be executed from the UI thread, and then the file is loaded. Progress
     * shows on subscribe and is hidden on error and after termination; success notifies the host,
     * and failure shows a snackbar.
     */
    private void importData(final FileInfo pFileInfo) {
        try {
            Completable pCompletable = tryToFinishPreviousTask(iDatabaseEngine.getTaskToken())
                    .observeOn(AndroidSchedulers.mainThread())
                    .concatWith(loadFile(pFileInfo))
                    .doOnSubscribe(disposable -> showProgress())
                    .doOnError(throwable -> hideProgress())
                    .doAfterTerminate(this::hideProgress);
            iFileImportSubscription = pCompletable.subscribe(iListener::onImportCompleted, this::handleImportError);
        } catch (MalformedURLException pError) {
            hideProgress();
            handleInvalidUrl();
        }
    }

    private void handleInvalidUrl() {
        showSnackBar(getString(R.string.sync_invalid_url));
    }

    private void showSnackBar(@NonNull final String pMessage) {
        Snackbar.make(getView(), pMessage, Snackbar.LENGTH_SHORT).show();
    }

    private Completable tryToFinishPreviousTask(@NonNull final String pToken) throws MalformedURLException {
        // Nothing to finish: a null or empty token completes at once, so importData goes straight
        // to loading the file.
        if (Strings.isNullOrEmpty(pToken)) {
            return Completable.complete();
        }
        // The sync must succeed before the server task is marked Completed; the success snackbar
        // appears only after both finish.
        return synchronize()
                .concatWith(iTaskService.updateTaskStatus(pToken, ServerTaskData.Status.Completed))
                .doOnComplete(() -> showSnackBar(getString(R.string.finish_task_success)));
    }

    // Completes once the sync adapter broadcasts success, fails on its failure broadcast.
    private Completable synchronize() {
        return Completable.create(emitter -> {
            // With no network, the emitter fails with IOException and no receiver is registered.
            // The sync is still requested after either branch, with the receiver registered before
            // the request.
            if (NetworkUtils.checkNetworkState(getContext())) {
                BroadcastReceiver pReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        switch (intent.getAction()) {
                            // The start broadcast is received but changes nothing; only failure
                            // and success end the Completable.
                            case SyncAdapter.SYNC_STARTED_ACTION:
                                break;

                            case SyncAdapter.SYNC_FAILURE_ACTION:
                                // The failure broadcast carries its Throwable in ERROR_EXTRA,
                                // which becomes the import's error.
                                emitter.onError((Throwable) intent.getSerializableExtra(SyncAdapter.ERROR_EXTRA));
                                break;

                            case SyncAdapter.SYNC_SUCCESS_ACTION:
                                emitter.onComplete();
                                break;

                            default:
                                break;
                        }
                    }
                };
                // The activity is captured here so the receiver is unregistered from the same
                // context it was registered on, even after the fragment detaches, when
                // requireActivity would throw.
                final Context pActivity = requireActivity();
                registerSyncReceiver(pReceiver);
                // Unregistered once the sync ends or the import is disposed.
                emitter.setCancellable(() -> pActivity.unregisterReceiver(pReceiver));
            } else {
                emitter.onError(new IOException("No connection."));
            }
            SyncAdapter.performSync();
        });
    }

    private void registerSyncReceiver(@NonNull final BroadcastReceiver pReceiver) {
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts sent by this
        // app; earlier versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= API_LEVEL_RECEIVER_FLAGS) {
            requireActivity().registerReceiver(pReceiver, prepareFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(pReceiver, prepareFilter());
        }
    }

    /**
     * Covers all three actions the sync receiver switches on.
     */
    private IntentFilter prepareFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SyncAdapter.SYNC_STARTED_ACTION);
        filter.addAction(SyncAdapter.SYNC_SUCCESS_ACTION);
        filter.addAction(SyncAdapter.SYNC_FAILURE_ACTION);
        return filter;
    }

    private Completable loadFile(final FileInfo pFileInfo) {
        return Completable.create(emitter -> {
            // A new task is built for each subscription, because an AsyncTask can be executed only
            // once. Its callbacks run on the UI thread: a null error completes the emitter, any
            // other error shows an error dialog and fails the emitter with a wrapping Exception.
            iBackgroundWorker = new BackgroundImport(iImportManager, new IView() {
                @Override
                public void onStartLoading() {
                    showProgress();
                }

                @Override
                public void onStopLoading(@Nullable Exception pError) {
                    if (pError == null) {
                        emitter.onComplete();
                        return;
                    }

                    dismissDialogIfNeeded();

                    iDialog = new AlertDialog.Builder(requireContext())
                            .setTitle(getString(R.string.import_error_title))
                            .setMessage(R.string.import_from_file_error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                    emitter.onError(new Exception(pError));
                }
            });
            iBackgroundWorker.execute(pFileInfo);
            // Disposing the import cancels the task, so its result reaches no screen that is gone.
            final BackgroundImport pWorker = iBackgroundWorker;
            emitter.setCancellable(() -> pWorker.cancel(false));
        });
    }

    private void handleImportError(@NonNull final Throwable e) {
        // The throwable is ignored, so every failure, a file error included, shows the same
        // network-error message.
        showSnackBar(getString(R.string.new_session_server_import_network_error));
    }

    /**
     * Hides the content and the host navigation while an import runs, and refreshes the menu to
     * hide the switch item.
     */
    private void showProgress() {
        iProgressBar.setVisibility(View.VISIBLE);
        iContainer.setVisibility(View.GONE);
        iOnImportFileSessionFragmentListener.hideNavigation();
        requireActivity().invalidateOptionsMenu();
    }

    private void hideProgress() {
        // Skips the views when they are unbound, but still restores navigation and refreshes the
        // menu.
        if (iProgressBar != null) {
            iProgressBar.setVisibility(View.GONE);
            iContainer.setVisibility(View.VISIBLE);
        }
        iOnImportFileSessionFragmentListener.displayNavigation();
        requireActivity().invalidateOptionsMenu();
    }

    private boolean isFirstLaunch() {
        // True when the database for the current engine holds no devices at all.
        return new DeviceWorker(iServiceLocator.getCurrentDatabaseEngine())
                .getAllDevices().isEmpty();
    }

    private void requestStoragePermission() {
        // The request is made only when read access is not already granted.
        if (!isStoragePermissionsGranted(getContext())) {
            requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST_CODE);
        }
    }

    private boolean isStoragePermissionsGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs ImportManager.importData off the UI thread and returns its Exception, or null on
     * success, reporting start and end through IView on the UI thread.
     */
    static class BackgroundImport extends AsyncTask<FileInfo, Void, Exception> {
        private ImportManager iImportManager;
        private IView iView;

        public BackgroundImport(@NonNull final ImportManager pManager, @NonNull IView pView) {
            iImportManager = pManager;
            iView = pView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            iView.onStartLoading();
        }

        @Override
        protected Exception doInBackground(FileInfo... params) {
            // Called with no file, it returns null, which onStopLoading treats as success.
            if (params.length > 0) {
                return iImportManager.importData(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            iView.onStopLoading(result);
            // References are dropped once the result is delivered, so the finished task no longer
            // holds the manager or the view callbacks.
            iImportManager = null;
            iView = null;
        }
    }

    /**
     * Lets the host hide its navigation while an import shows progress and show it again
     * afterwards.
     */
    public interface OnImportFileSessionFragmentListener {

        void hideNavigation();

        void displayNavigation();
    }

    public interface OnImportCompletedFragmentListener {
        void onImportCompleted();
    }

    public interface OnChangeToServerImportTypeListener {
        void onChangeToServerImportType();
    }

    /**
     * Receives BackgroundImport's start and end; a null error in onStopLoading means the import
     * succeeded.
     */
    public interface IView {

        void onStartLoading();

        void onStopLoading(Exception pError);
    }
}
