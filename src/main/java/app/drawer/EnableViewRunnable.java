/*
 * Runnable that sets its stored view enabled when run; it is posted with a delay to undo a
 * temporary disable.
 */
package app.drawer;

import android.view.View;

public final class EnableViewRunnable implements Runnable {
    public final View view;

    public EnableViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.setEnabled(true);
    }
}
