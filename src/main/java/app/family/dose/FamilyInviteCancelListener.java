/*
 * Closes the invite screen on a click, after detaching the button from shared-element transitions.
 */
package app.family.dose;

import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import com.velvivio.tallavo.view.family.FamilyInvite;

public class FamilyInviteCancelListener implements View.OnClickListener {
    public final FamilyInvite invite;
    public final Button button;

    public FamilyInviteCancelListener(FamilyInvite invite, Button button) {
        this.invite = invite;
        this.button = button;
    }

    @Override
    public void onClick(View v) {

        // With its transition name cleared, the button is no longer matched as a shared element,
        // so the return transition runs without it.
        ViewCompat.setTransitionName(this.button, null);

        ActivityCompat.finishAfterTransition(this.invite);
    }
}
