package it.gp.radiosound.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Network error dialog that reports the user's choice to the host activity through
 * PlayerServiceConnectionErrorDialogListener.
 */
public class PlayerServiceConnectionErrorDialogFragment extends DialogFragment {

    PlayerServiceConnectionErrorDialogListener listener;

    /**
     * The host activity must implement PlayerServiceConnectionErrorDialogListener. Otherwise
     * attaching fails with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PlayerServiceConnectionErrorDialogListener so we can send events to the host
            listener = (PlayerServiceConnectionErrorDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PlayerServiceConnectionErrorDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //use the builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Errore di connessione rete")
                .setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // listener is assigned only in onAttach, so both buttons depend on the
                        // fragment being attached to such a host.
                        listener.onRetry(PlayerServiceConnectionErrorDialogFragment.this);
                    }
                })
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel(PlayerServiceConnectionErrorDialogFragment.this);
                    }
                });

        return builder.create();
    }

    /* The activity that creates an instance of this dialog fragment must
       implement this interface in order to receive event callbacks.
       Each method passes the DialogFragment in case the host needs to query it. */
    public interface PlayerServiceConnectionErrorDialogListener {

        void onRetry(DialogFragment dialogFragment);

        /**
         * Runs when the "Annulla" button is clicked. It is not DialogFragment's own onCancel,
         * which takes a DialogInterface.
         */
        void onCancel(DialogFragment dialogFragment);

    }
}
