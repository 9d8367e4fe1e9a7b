/*
 * Gives the app's fragments a Handler for posted work and shared teardown when the view goes away.
 * Every posted runnable carries one token, so onDestroyView can remove them all at once. post and
 * postIfNeeded drop the work when there is no view. On teardown the base also hides the soft
 * keyboard for the focused view and dismisses dialog fragments in both the child and the host
 * fragment managers.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dalnora.internal.inventory.utils.KeyboardHelper;

public abstract class BaseFragment extends Fragment {

    /**
     * Created in onCreate with the calling thread's Looper, which for fragment lifecycle callbacks
     * is the main thread.
     */
    private Handler iTasksRunner;
    /**
     * Tag attached to every runnable this fragment posts, so removal affects only this fragment's
     * work.
     */
    private final Object iTasksRunnerToken = new Object();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iTasksRunner = new Handler();
    }

    @Override
    public void onDestroyView() {
        // Pending work is removed first so that nothing queued runs against a view that is being
        // destroyed.
        iTasksRunner.removeCallbacksAndMessages(iTasksRunnerToken);

        KeyboardHelper.hideSoftKeyboard(requireActivity().getCurrentFocus());

        clearChildFragmentManager();
        clearActivityFragmentManager();

        super.onDestroyView();
    }

    protected final void post(@NonNull Runnable runnable) {
        if (getView() == null) {
            return;
        }

        // postAtTime at the current uptime queues the runnable like a plain post, but this
        // overload accepts the removal token.
        iTasksRunner.postAtTime(runnable, iTasksRunnerToken, SystemClock.uptimeMillis());
    }

    /**
     * runs action immediately if current thread equals main thread or add action to queue
     */
    protected final void postIfNeeded(@NonNull Runnable action) {
        if (getView() == null) {
            return;
        }

        // When the caller is already on the handler's looper thread the action runs synchronously;
        // otherwise it is queued with the token.
        if (iTasksRunner.getLooper() == Looper.myLooper()) {
            action.run();
        } else {
            iTasksRunner.postAtTime(action, iTasksRunnerToken, SystemClock.uptimeMillis());
        }
    }

    private void clearChildFragmentManager() {
        final FragmentManager childManager = getChildFragmentManager();
        // dismissAllowingStateLoss is used so dismissal does not fail if state has already been
        // saved.
        for (Fragment child : childManager.getFragments()) {
            if (child instanceof DialogFragment) {
                ((DialogFragment) child).dismissAllowingStateLoss();
            }
        }
    }

    private void clearActivityFragmentManager() {
        final FragmentManager activityFragmentManager = getFragmentManager();
        for (Fragment child : activityFragmentManager.getFragments()) {
            if (child instanceof DialogFragment) {
                ((DialogFragment) child).dismissAllowingStateLoss();
            }
        }
    }
}
