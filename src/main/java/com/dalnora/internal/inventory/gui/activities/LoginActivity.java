/*
 * Screen that signs a user in with name and password and returns the access token to its caller as
 * an activity result. Login clicks go through a PublishSubject, which is subscribed only between
 * onResume and onPause and lets through one click per second. A login authenticates, starts an
 * account fetch saved to the database and registers the Firebase token. Once registration
 * completes, it stores the token and finishes with RESULT_OK; back or Up finishes with
 * RESULT_CANCELED. The button is enabled only while both fields hold text.
 */
package com.dalnora.internal.inventory.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.models.AccessToken;
import com.dalnora.internal.inventory.service.network.TaskService;
import com.dalnora.internal.inventory.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

public class LoginActivity extends AppCompatActivity {

    /**
     * Intent extra key under which handleSuccess puts the access token string.
     */
    public static final  String ACCESS_TOKEN_RESULT_KEY = "access_token";
    /**
     * Throttle window in milliseconds: of several clicks within one second, only the first starts
     * a login.
     */
    private static final long   LOGIN_DELAY             = 1000;

    @BindView(R.id.container)
    protected ViewGroup iContainer;
    @BindView(R.id.content)
    protected ViewGroup iContent;
    @BindView(R.id.progress_bar)
    protected ProgressBar iProgressBar;
    @BindView(R.id.login_editor)
    protected EditText    iUserNameText;
    @BindView(R.id.password_editor)
    protected EditText    iPasswordText;
    @BindView(R.id.login_button)
    protected Button      iLoginButton;

    private DatabaseEngine iDatabaseEngine;
    private Unbinder       iUnbinder;
    private TaskService    iNetworkService;

    /**
     * The disposables start empty, so the dispose calls in onPause, onDestroy and requestLogin
     * work before any real subscription exists.
     */
    private PublishSubject<View> iLoginPublisher             = PublishSubject.create();
    private Disposable           iLoginPublisherSubscription = Disposables.empty();
    private Disposable           iLoginSubscription          = Disposables.empty();
    private Disposable           iImageSubscription          = Disposables.empty();
    private Disposable           iAccountSubscription        = Disposables.empty();

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        iUnbinder = ButterKnife.bind(this);

        initializeComponents();
        setupView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the button from the current field contents with the same rule as the text watcher.
        iLoginButton.setEnabled(!StringUtils.isNullOrEmpty(iUserNameText.getText().toString()) &&
                !StringUtils.isNullOrEmpty(iPasswordText.getText().toString()));
        // Subscribed anew on each resume and disposed on pause, so clicks made while paused are
        // dropped. Both field texts are read when a click passes the throttle.
        iLoginPublisherSubscription = iLoginPublisher
                .throttleFirst(LOGIN_DELAY, TimeUnit.MILLISECONDS)
                .map(view -> new Pair<>(iUserNameText.getText().toString(),
                                        iPasswordText.getText().toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accountData -> {
                    try {
                        requestLogin(accountData.first, accountData.second);
                    } catch (MalformedURLException e) {
                        showMessage(getResources().getString(R.string.login_service_incorrect_url));
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        iLoginPublisherSubscription.dispose();
    }

    @Override
    protected void onDestroy() {
        // Running network work is ended before the views are unbound, so no later callback reaches
        // a cleared view.
        iLoginSubscription.dispose();
        iImageSubscription.dispose();
        iAccountSubscription.dispose();
        iUserNameText.removeTextChangedListener(iTextChangeListener);
        iPasswordText.removeTextChangedListener(iTextChangeListener);
        iLoginSubscription = null;
        iUnbinder.unbind();
        super.onDestroy();
    }

    private void setupView() {
        // Each click becomes an event on the subject; with no subscriber, as while paused, it is
        // lost.
        iLoginButton.setOnClickListener(iLoginPublisher::onNext);
        iUserNameText.addTextChangedListener(iTextChangeListener);
        iPasswordText.addTextChangedListener(iTextChangeListener);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.login_title);
    }

    private void requestLogin(final String username,
                              final String password) throws MalformedURLException {
        // A new attempt cancels one still running and any pending account fetch, so only the
        // latest attempt can finish the screen.
        if (iLoginSubscription != null && !iLoginSubscription.isDisposed()) {
            iLoginSubscription.dispose();
        }
        iAccountSubscription.dispose();
        // A failed account request leaves the login as it is; the drawer header asks for the
        // account again at the next start.
        iLoginSubscription = iNetworkService.authenticate(username, password)
                .doOnSuccess(token -> iAccountSubscription = iNetworkService
                        .requestAccount(token.getAccessToken())
                        .subscribe(iDatabaseEngine::setAccount, Throwable::printStackTrace))
                .flatMapCompletable(token -> iNetworkService
                        .registerFirebaseToken(FirebaseInstanceId.getInstance().getToken(),
                                               token.getAccessToken())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> {
                            // The token is stored only after Firebase registration completes, on
                            // the main thread, and the screen then finishes with it.
                            iDatabaseEngine.setAccessToken(token);
                            handleSuccess(token);
                        }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnError(e -> showLoading(false))
                .subscribe(() -> {}, this::handleError);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // Marks the result as cancelled before finishing, so the caller gets no token.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void showLoading(boolean show) {
        // Hides the form while the progress bar shows, and the reverse. An error restores the
        // form; a success finishes the screen instead.
        iContent.setVisibility(show ? View.GONE : View.VISIBLE);
        iProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void handleSuccess(final AccessToken token) {
        Intent result = new Intent();

        result.putExtra(ACCESS_TOKEN_RESULT_KEY, token.getAccessToken());
        setResult(RESULT_OK, result);
        finish();
    }

    private void handleError(final Throwable throwable) {
        // A LoginException means rejected credentials; any other failure, such as a network error,
        // gets the service message.
        if (throwable instanceof LoginException) {
            showMessage(getResources().getString(R.string.login_failed_message));
        } else {
            showMessage(getResources().getString(R.string.login_service_failed_message));
        }
    }

    private void initializeComponents() {
        iDatabaseEngine = new DatabaseEngine(this);
        iNetworkService = new TaskService(this, iDatabaseEngine);
    }

    private void showMessage(final String message) {
        Snackbar.make(iContainer, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Only onTextChanged acts. After any edit in either field, the button is enabled when both are
     * non-empty; a typed name with an empty password keeps it disabled.
     */
    private TextWatcher iTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            iLoginButton.setEnabled(!StringUtils.isNullOrEmpty(iUserNameText.getText().toString()) &&
                    !StringUtils.isNullOrEmpty(iPasswordText.getText().toString()));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
