package app.drawer;

import android.content.DialogInterface;

/**
 * Finishes the activity reached through the holder, whichever dialog button was pressed.
 */
public final class FinishClickListener implements DialogInterface.OnClickListener {

    public final DialogHolder holder;

    public FinishClickListener(DialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        holder.outer.activity.finish();
    }
}
