/*
 * Defers dialog fragments until the observed lifecycle is resumed, then shows them through the
 * activity's support fragment manager. The resumed flag is set by onResume and cleared by onPause,
 * and showDialog reads it to choose between showing at once and queueing. The callbacks only run
 * once this observer is registered on a lifecycle.
 */
package it.gp.radiosound.player;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Queues dialogs requested while not resumed and shows them when onResume runs, so no dialog is shown
 * outside the resumed window.
 */
public final class PlayerServiceConnectionErrorDialogFragmentPresenter implements DefaultLifecycleObserver {
    private final FragmentActivity activity;
    /**
     * Starts false, so every showDialog call before the first onResume is queued.
     */
    private boolean resumed;
    /**
     * Dialogs in request order. onResume shows and empties the list, and onDestroy drops them unshown.
     */
    private final List<PendingDialog> pendingDialogs;

    public PlayerServiceConnectionErrorDialogFragmentPresenter(FragmentActivity context) {
        super();
        this.activity = context;
        this.pendingDialogs = new ArrayList<>();
    }

    // Shows the dialog right away while resumed, otherwise queues it for the next resume
    public final void showDialog(DialogFragment dialogFragment, String tag) {
        if (resumed) {
            dialogFragment.show(activity.getSupportFragmentManager(), tag);
        } else {
            pendingDialogs.add(new PendingDialog(dialogFragment, tag));
        }

    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // The flag is set first, so a showDialog call reached while onResume runs shows directly
        // instead of joining the list being iterated.
        resumed = true;
        Iterator<PendingDialog> iterator = pendingDialogs.iterator();

        while(iterator.hasNext()) {
            PendingDialog pending = iterator.next();
            pending.getDialog().show(activity.getSupportFragmentManager(), pending.getTag());
        }

        // The list is emptied in one step after all queued dialogs have been shown, in request
        // order.
        pendingDialogs.clear();
    }

    /**
     * onCreate, onStart and onStop only call the interface defaults and change no state.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        resumed = false;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        pendingDialogs.clear();
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onStop(lifecycleOwner);
    }

    /**
     * Holds a fragment and its tag so the show call can be made later with the same arguments.
     */
    public static final class PendingDialog {
        private final DialogFragment dialog;
        private final String tag;

        public PendingDialog(DialogFragment dialog, String tag) {
            super();
            this.dialog = dialog;
            this.tag = tag;
        }

        public final DialogFragment getDialog() {
            return this.dialog;
        }

        public final String getTag() {
            return this.tag;
        }
    }
}
