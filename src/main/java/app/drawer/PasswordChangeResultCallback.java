package app.drawer;

import android.os.Handler;

/**
 * The password change result callback; FinishClickListener reaches the activity through outer.
 */
public abstract class PasswordChangeResultCallback implements Handler.Callback {

    public final PasswordChangeClickListener outer;

    public PasswordChangeResultCallback(PasswordChangeClickListener outer) {
        this.outer = outer;
    }
}
