package app.drawer;

import android.content.DialogInterface;

/**
 * Finishes the activity reached through the callback, whichever dialog button was pressed.
 */
public final class FinishClickListener implements DialogInterface.OnClickListener {

    public final PasswordChangeResultCallback callback;

    public FinishClickListener(PasswordChangeResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        callback.outer.activity.finish();
    }
}
