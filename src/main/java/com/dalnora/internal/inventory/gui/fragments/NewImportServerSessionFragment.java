/*
 * Shows tasks from a server in a list and imports the chosen task's devices and locations into the
 * local database. On start it compares the stored access token, server URL and task token with the
 * last values it saw, then shows either a login prompt or the list, and reloads the list from the
 * task service when authorized. Item taps and login-button clicks go through publish subjects that
 * keep only the first event in each 300 ms window, and they are subscribed only between onResume
 * and onPause. An import fetches the task, finishes and syncs any other active task, writes the
 * new data, marks the task in progress and then tells the host. The host activity must implement
 * the five listener interfaces checked in onAttach.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.gui.activities.LoginActivity;
import com.dalnora.internal.inventory.gui.adapters.TaskListAdapter;
import com.dalnora.internal.inventory.models.AccessToken;
import com.dalnora.internal.inventory.models.DataSourceType;
import com.dalnora.internal.inventory.models.ImportedData;
import com.dalnora.internal.inventory.models.ServerTaskData;
import com.dalnora.internal.inventory.service.background.SyncAdapter;
import com.dalnora.internal.inventory.service.network.TaskService;
import com.dalnora.internal.inventory.utils.NetworkUtils;
import com.dalnora.internal.inventory.utils.NotificationHelper;
import com.dalnora.internal.inventory.utils.StringUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

public class NewImportServerSessionFragment extends BaseFragment {

    /**
     * Lets onActivityResult recognise the result coming back from the login screen.
     */
    private static final int LOGIN_ACTIVITY_REQUEST_CODE = 2345;
    private static final String AVAILABLE_TASKS_KEY = "available";
    private static final String CURRENT_TASKS_KEY = "current";
    /**
     * Milliseconds, used by throttleFirst: a second tap within 300 ms of the first one is dropped.
     */
    private static final long THROTTLE_TIME = 300L;
    private NewImportFileSessionFragment.OnImportCompletedFragmentListener iListener;
    private OnImportSessionFragmentListener iOnImportSessionFragmentListener;
    private OnChangeToFileImportTypeListener iOnChangeToFileImportTypeListener;
    private INewTaskRequestLocator iPendingTaskLocator;

    private TaskService iTaskService;
    private DatabaseEngine iDatabaseEngine;
    private IServiceLocator iServiceLocator;
    @BindView(R.id.authorization_container) protected ViewGroup iAuthorizationContainer;
    @BindView(R.id.task_list) protected RecyclerView iRecyclerView;
    @BindView(R.id.progress_bar) protected ProgressBar iProgressBar;
    @BindView(R.id.propose_login_button) protected Button iProposeLoginButton;

    /**
     * Both start as empty disposables, so dispose() can be called before any request has been
     * made.
     */
    private Disposable iTaskListDisposable = Disposables.empty();
    private Disposable iTaskDisposable = Disposables.empty();
    private Snackbar iSnackbar;
    private Unbinder iUnbinder;
    private TaskListAdapter iTaskListAdapter;
    private DialogInterface iCurrentDialog;
    /**
     * Server URL and task token last recorded while authorized. They start null, so the first
     * provideSynchronization treats both as changed and clears the list.
     */
    private String iCurrentUrl;
    private String iCurrentTaskToken;
    /**
     * Snapshots of the adapter's two sections. They are taken in onPause, written out in
     * onSaveInstanceState, read back in onViewStateRestored and passed to the adapter in
     * provideSynchronization.
     */
    @NonNull private List<ServerTaskData> iAvailableTasks = Collections.emptyList();
    @NonNull private List<ServerTaskData> iCurrentTasks = Collections.emptyList();
    /**
     * Task tokens from list taps. They reach handleTaskSelected through the throttled subscription
     * made in onResume.
     */
    private PublishSubject<String> iTokenSubject = PublishSubject.create();
    private Disposable iTokenSubjectSubscription = Disposables.empty();
    /**
     * Login-button clicks. They open the login screen through the throttled subscription made in
     * onResume.
     */
    private PublishSubject<View> iLoginSubject = PublishSubject.create();
    private Disposable iShowLoginSubscription = Disposables.empty();

    @NonNull
    public static NewImportServerSessionFragment newInstance() {
        final NewImportServerSessionFragment fragment = new NewImportServerSessionFragment();
        // Stores the title resource on the new fragment through FragmentTraits.
        FragmentTraits.setTitleIdToFragment(fragment, R.string.import_from_server_fragment_title);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Each check throws IllegalArgumentException if the host lacks the interface, so a wrong
        // host fails here rather than at a later call.
        Preconditions.checkArgument(context instanceof NewImportFileSessionFragment.OnImportCompletedFragmentListener,
                "%s must implement %s", context, NewImportFileSessionFragment.OnImportCompletedFragmentListener.class);
        iListener = (NewImportFileSessionFragment.OnImportCompletedFragmentListener) context;
        Preconditions.checkArgument(context instanceof OnChangeToFileImportTypeListener,
                String.format("%s must implement %s", context.getClass(), OnChangeToFileImportTypeListener.class));
        iOnChangeToFileImportTypeListener = (OnChangeToFileImportTypeListener) context;
        Preconditions.checkArgument(context instanceof IServiceLocator, "%s must implement %s", context, IServiceLocator.class);
        iServiceLocator = (IServiceLocator) context;
        Preconditions.checkArgument(context instanceof INewTaskRequestLocator, "%s must implement %s", context,
                INewTaskRequestLocator.class);
        iPendingTaskLocator = (INewTaskRequestLocator) context;
        Preconditions.checkArgument(context instanceof OnImportSessionFragmentListener, "%s must implement %s", context, OnImportSessionFragmentListener.class);
        iOnImportSessionFragmentListener = (OnImportSessionFragmentListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked and the switch-to-file action
        // never appears.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_server_new_session, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The database engine and task service are created for each view and set back to null in
        // onDestroyView.
        iDatabaseEngine = iServiceLocator.getCurrentDatabaseEngine();
        iTaskService = new TaskService(requireContext(), iDatabaseEngine);
        iUnbinder = ButterKnife.bind(this, view);
        setupView();
        // Besides hiding the progress bar, this shows the host navigation and sets prompt and list
        // visibility from the current authorization.
        displayLoading(false);
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // Lists are restored only when both keys are present; otherwise they stay as they were.
        if (savedInstanceState.containsKey(AVAILABLE_TASKS_KEY) && savedInstanceState.containsKey(CURRENT_TASKS_KEY)) {
            iAvailableTasks = new ArrayList<>(savedInstanceState.<ServerTaskData>getParcelableArrayList(AVAILABLE_TASKS_KEY));
            iCurrentTasks = new ArrayList<>(savedInstanceState.<ServerTaskData>getParcelableArrayList(CURRENT_TASKS_KEY));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onViewStateRestored, so any restored lists reach the adapter here.
        provideSynchronization();
    }

    @Override
    public void onResume() {
        super.onResume();
        // New subscriptions are made on every resume because onPause disposes them.
        iTokenSubjectSubscription = iTokenSubject.throttleFirst(THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .subscribe(this::handleTaskSelected);
        iShowLoginSubscription = iLoginSubject.throttleFirst(THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .subscribe(view -> showLogin());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Menu items stay hidden while the progress bar is visible. displayLoading invalidates the
        // menu so this check runs again.
        menu.setGroupVisible(Menu.NONE, iProgressBar.getVisibility() == View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_import_server_session, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_switch_to_file:
                // Closes any open confirmation or error dialog before the host switches to file
                // import.
                dismissDialogIfNeeded();
                iOnChangeToFileImportTypeListener.onChangeToFileImportType();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the adapter contents now so onSaveInstanceState can store them later.
        iAvailableTasks = new ArrayList<>(iTaskListAdapter.getAvailableTaskDataList());
        iCurrentTasks = new ArrayList<>(iTaskListAdapter.getServerTaskDataList());
        iShowLoginSubscription.dispose();
        iTokenSubjectSubscription.dispose();
        iTokenSubjectSubscription = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelableArrayList needs an ArrayList, so the lists are copied.
        outState.putParcelableArrayList(AVAILABLE_TASKS_KEY, new ArrayList<>(iAvailableTasks));
        outState.putParcelableArrayList(CURRENT_TASKS_KEY, new ArrayList<>(iCurrentTasks));
    }

    @Override
    public void onDestroyView() {
        dismissSnackbar();
        dismissDialogIfNeeded();
        // Disposing running requests stops their callbacks from touching views that are about to
        // be unbound.
        iTaskDisposable.dispose();
        iTaskListDisposable.dispose();
        iUnbinder.unbind();
        iTaskService = null;
        iDatabaseEngine = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        iListener = null;
        iOnChangeToFileImportTypeListener = null;
        iOnImportSessionFragmentListener = null;
        iServiceLocator = null;
        iPendingTaskLocator = null;
        super.onDetach();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_ACTIVITY_REQUEST_CODE) {
            if (Activity.RESULT_OK == resultCode) {
                // After a successful login the list is loaded only if the adapter holds no data
                // yet.
                if (!iTaskListAdapter.isDataAvailable()) {
                    updateData();
                }
            }
            // Runs for any result code, so a cancelled login leaves the prompt visible.
            requireAuthorization(checkAuthorization());
        }
    }

    /**
     * Brings the screen in line with the stored state. It sets prompt or list visibility, may
     * start a pending task import, restores the saved lists, clears them if the server URL or task
     * token changed, and when authorized reloads the list and records the current URL and token.
     */
    public void provideSynchronization() {
        final boolean wasAuthorized = checkAuthorization();
        final boolean isUrlChanged = !checkServiceUrl();
        final boolean isTokenChanged = !checkTaskToken();
        requireAuthorization(wasAuthorized);
        // A requested task waits for the login, so it is imported once authorized.
        final boolean wasTaskRequested = wasAuthorized && checkNewTaskRequest();
        final boolean isHasNoDevices = iDatabaseEngine.getAllDevices().isEmpty();
        // With no stored devices the pending task has already gone straight to importTask, so
        // loading the list is skipped.
        if (wasAuthorized && isHasNoDevices && wasTaskRequested) {
            return;
        }
        // Shows the saved snapshot first. If the URL or token changed, the next step empties it.
        iTaskListAdapter.updateData(iAvailableTasks, iCurrentTasks);
        if (isUrlChanged || isTokenChanged) {
            clearTaskList();
        }
        if (wasAuthorized) {
            updateData();
            // The URL and token are recorded only when authorized, so an unauthorized pass leaves
            // the comparison values untouched.
            updateServerUrl();
            updateTaskToken();
        }
    }

    private void setupView() {
        iTaskListAdapter = new TaskListAdapter(Collections.<ServerTaskData>emptyList(), Collections.<ServerTaskData>emptyList());
        // A tapped item sends its token to the throttled subject, not directly to
        // handleTaskSelected.
        iTaskListAdapter.setOnItemSelectedListener(data -> iTokenSubject.onNext(data.getToken()));
        iRecyclerView.setAdapter(iTaskListAdapter);
        iRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        iProposeLoginButton.setOnClickListener(iLoginSubject::onNext);
    }

    private void dismissDialogIfNeeded() {
        if (iCurrentDialog != null) {
            iCurrentDialog.dismiss();
            iCurrentDialog = null;
        }
    }

    private boolean checkAuthorization() {
        // The fragment counts as authorized exactly when the stored access token reports itself
        // valid.
        return iDatabaseEngine.getAccessToken().isValid();
    }

    private boolean checkServiceUrl() {
        // This is false while no URL has been recorded yet, because the recorded value is still
        // null.
        return iDatabaseEngine.getServerUrl().equals(iCurrentUrl);
    }

    private boolean checkTaskToken() {
        return iDatabaseEngine.getTaskToken().equals(iCurrentTaskToken);
    }

    private void updateTaskToken() {
        iCurrentTaskToken = iDatabaseEngine.getTaskToken();
    }

    private void updateServerUrl() {
        iCurrentUrl = iDatabaseEngine.getServerUrl();
    }

    private void clearTaskList() {
        iAvailableTasks.clear();
        iCurrentTasks.clear();
        iTaskListAdapter.updateData(Collections.<ServerTaskData>emptyList(), Collections.<ServerTaskData>emptyList());
    }

    /**
     * The flag means authorized: true hides the login prompt and shows the list, false does the
     * opposite.
     */
    private void requireAuthorization(boolean visible) {
        iAuthorizationContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        iRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Selecting the active task does nothing. With no stored devices the task is imported at once;
     * otherwise the user must confirm first.
     */
    private void handleTaskSelected(@NonNull final String token) {
        if (token.equals(iDatabaseEngine.getTaskToken())) {
            return;
        }
        if (iDatabaseEngine.getAllDevices().isEmpty()) {
            importTask(token);
        }
        else {
            dismissDialogIfNeeded();
            iCurrentDialog = prepareDialogToFetchTask(token);
        }
    }

    /**
     * An empty stored task token selects the continue wording; a stored token selects the finish
     * wording, because importing will first complete that task. show() opens the dialog at once,
     * and it is returned so it can be dismissed later.
     */
    private DialogInterface prepareDialogToFetchTask(@NonNull final String token) {
        final String currentToken = iServiceLocator.getCurrentDatabaseEngine().getTaskToken();
        final int messageResourceId = Strings.isNullOrEmpty(currentToken) ? R.string.question_new_scan : R.string.question_new_scan_finish;
        final int firstButtonResourceId = Strings.isNullOrEmpty(currentToken) ? R.string.continue_action : R.string.finish;
        return new AlertDialog.Builder(requireContext())
                .setMessage(messageResourceId)
                .setPositiveButton(firstButtonResourceId, (dialog, which) -> importTask(token))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The chain runs viewTask, then tryToFinishPreviousTask, then the storage write, then sets the
     * status to In_progress, with errors from that last step ignored. Any running list load is
     * disposed first so the two do not fight over the loading state. On subscribe the task's
     * notification is removed, and success hands control to the host.
     */
    private void importTask(@NonNull final String taskToken) {
        try {
            iTaskListDisposable.dispose();
            iTaskDisposable.dispose();
            iTaskDisposable = iTaskService.viewTask(taskToken)
                    .subscribeOn((Schedulers.io()))
                    .flatMapCompletable(data -> tryToFinishPreviousTask(taskToken)
                            .concatWith(tryToWriteDataIntoStorage(data).concatWith(iTaskService
                                    .updateTaskStatus(taskToken, ServerTaskData.Status.In_progress)
                                    .onErrorComplete())))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> displayLoading(true))
                    .doOnTerminate(() -> displayLoading(false))
                    .doOnSubscribe((disposable) -> NotificationHelper.removeNotification(requireContext(), taskToken))
                    .subscribe(() -> iListener.onImportCompleted(), this::handleImportError);
        }
        catch (MalformedURLException e) {
            // A bad server URL found while building the request shows a snackbar instead of
            // starting the import.
            handleInvalidUrl();
        }
    }

    /**
     * Loads the server task list. A new load replaces any unfinished one.
     */
    private void updateData() {
        try {
            iTaskListDisposable.dispose();
            iTaskListDisposable = iTaskService.getTaskList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> displayLoading(true))
                    .doAfterTerminate(() -> displayLoading(false))
                    .subscribe(this::handleUpdateDataSuccess, this::handleDataUpdateError);
        }
        catch (MalformedURLException e) {
           handleInvalidUrl();
        }
    }

    /**
     * Fails with IOException when the task has no devices or the database rejects the replacement.
     * handleImportError then shows the import-error dialog.
     */
    private Completable tryToWriteDataIntoStorage(@NonNull final ImportedData data) {
        return Completable.fromObservable(observer -> {
            if (data.getDevices().isEmpty()) {
                observer.onError(new IOException("List of devices is empty."));
            }
            else if (
            !iDatabaseEngine.replaceDevicesAndLocationsAndToken(data.getMetaData().getToken(), data.getDevices(), data.getLocations(), DataSourceType.Server)) {
                observer.onError(new IOException("File is not imported!"));
            }
            else {
                observer.onComplete();
            }
        } );
    }

    /**
     * If a different task is active, this syncs, sets that task to Completed and shows a snackbar.
     * For example, with stored "A" and new "B", task A is synced and completed before B is
     * written. An empty stored token, or the same token, completes at once.
     */
    private Completable tryToFinishPreviousTask(@NonNull final String newTaskToken) throws MalformedURLException {
        final String currentTaskToken = iDatabaseEngine.getTaskToken();
        if (!Strings.isNullOrEmpty(currentTaskToken) && !currentTaskToken.equals(newTaskToken)) {
            return synchronize().concatWith(iTaskService
                    .updateTaskStatus(currentTaskToken, ServerTaskData.Status.Completed))
                    .doOnComplete(() -> showSnackBar(getString(R.string.finish_task_success)));
        }
        return Completable.complete();
    }

    /**
     * When the network is up, this waits for the sync adapter's broadcast: failure passes on the
     * Throwable from the error extra, and success completes. With no network it fails with
     * IOException. performSync is requested in both cases.
     */
    private Completable synchronize() {
        return Completable.create(emitter -> {
            if (NetworkUtils.checkNetworkState(getContext())) {
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        // The started action also reaches this receiver, but it matches no case
                        // and is ignored.
                        switch (intent.getAction()) {
                            case SyncAdapter.SYNC_FAILURE_ACTION:
                                emitter.onError((Throwable) intent.getSerializableExtra(SyncAdapter.ERROR_EXTRA));
                                break;
                            case SyncAdapter.SYNC_SUCCESS_ACTION:
                                emitter.onComplete();
                                break;
                        }
                    }
                };
                final Context activity = requireActivity();
                activity.registerReceiver(receiver, prepareFilter());
                // Unregistered once the sync ends or the import is disposed.
                emitter.setCancellable(() -> activity.unregisterReceiver(receiver));
            }
            else {
                emitter.onError(new IOException("No connection."));
            }
            SyncAdapter.performSync();
        });
    }

    private IntentFilter prepareFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(SyncAdapter.SYNC_STARTED_ACTION);
        filter.addAction(SyncAdapter.SYNC_SUCCESS_ACTION);
        filter.addAction(SyncAdapter.SYNC_FAILURE_ACTION);
        return filter;
    }

    /**
     * IOException comes from an empty or failed write or from having no connection, and it gets a
     * dialog. Any other error gets the network-error snackbar.
     */
    private void handleImportError(@NonNull final Throwable e) {
        if (e instanceof IOException) {
            dismissDialogIfNeeded();
            iCurrentDialog = new AlertDialog.Builder(requireContext()).setTitle(getString(R.string.import_error_title))
                    .setMessage(R.string.import_from_file_error)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        else {
            showSnackBar(getString(R.string.new_session_server_import_network_error));
        }
    }

    /**
     * Splits the tasks by the stored task token. For example, tokens [A, B, C] with stored B give
     * current [B] and available [A, C].
     */
    private void handleUpdateDataSuccess(@NonNull final List<ServerTaskData> data) {
        final ImmutableList<ServerTaskData> currentData = FluentIterable
                .from(data)
                .filter(taskData -> taskData.getToken().equals(iDatabaseEngine.getTaskToken()))
                .toList();
        // This removes items from the list it was given, so that list must be mutable.
        data.removeAll(currentData);
        iTaskListAdapter.updateData(data, currentData);
        iRecyclerView.scrollToPosition(0);
    }

    private void handleDataUpdateError(Throwable e) {
        // LoginException means the server rejected the credentials. The login screen opens and the
        // stored token is replaced, so later authorization checks see the replacement.
        if (e instanceof LoginException) {
            showLogin();
            clearAccessToken();
        }
        else {
            showSnackBar(getString(R.string.new_session_server_import_network_error));
        }
    }

    private void handleInvalidUrl() {
        displayLoading(false);
        showSnackBar(getString(R.string.sync_invalid_url));
    }

    private void clearAccessToken() {
        iDatabaseEngine.setAccessToken(new AccessToken("", 0));
    }

    private void showSnackBar(@NonNull final String message) {
        // Only one snackbar is kept; an earlier one is dismissed first.
        dismissSnackbar();
        iSnackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT);
        iSnackbar.show();
    }

    private void dismissSnackbar() {
        if (iSnackbar != null) {
            iSnackbar.dismiss();
        }
        iSnackbar = null;
    }

    /**
     * While loading, this hides the list, the prompt and the host navigation. Afterwards it brings
     * the navigation back and sets prompt and list visibility from authorization again, because
     * the previous lines made both visible.
     */
    private void displayLoading(boolean visible) {
        requireActivity().invalidateOptionsMenu();
        iProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        iRecyclerView.setVisibility(visible ? View.GONE : View.VISIBLE);
        iAuthorizationContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            iOnImportSessionFragmentListener.hideNavigation();
        }
        else {
            iOnImportSessionFragmentListener.displayNavigation();
            requireAuthorization(checkAuthorization());
        }
    }

    /**
     * The result arrives in onActivityResult with LOGIN_ACTIVITY_REQUEST_CODE.
     */
    private void showLogin() {
        startActivityForResult(new Intent(getContext(), LoginActivity.class), LOGIN_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Starts handling the pending token and then clears it so it is handled only once. Returns
     * whether a token was pending.
     */
    private boolean checkNewTaskRequest() {
        final String newTask = iPendingTaskLocator.getToken();
        if (!StringUtils.isNullOrEmpty(newTask)) {
            handleTaskSelected(newTask);
            iPendingTaskLocator.clearToken();
            return true;
        }
        return false;
    }

    /**
     * Lets the host hide its navigation during a load and show it again afterwards.
     */
    public interface OnImportSessionFragmentListener {
        void hideNavigation();

        void displayNavigation();
    }

    /**
     * Asks the host to swap this screen for the file-import screen.
     */
    public interface OnChangeToFileImportTypeListener {

        void onChangeToFileImportType();
    }

    /**
     * Gives a task token requested from outside the list; a null or empty value means none is
     * pending.
     */
    public interface INewTaskRequestLocator {
        @NonNull
        String getToken();

        void clearToken();
    }
}
