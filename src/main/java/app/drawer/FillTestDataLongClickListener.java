/*
 * Long-press handler on the sign-up screen that fills both password fields with a test value and
 * then submits the form through the sign-up button's click handler.
 */
package app.drawer;

import android.view.View;
import android.widget.EditText;

import com.velvivio.tallavo.view.SignUp;

public final class FillTestDataLongClickListener implements View.OnLongClickListener {

    public final SignUp activity;
    public final EditText[] fields;

    public FillTestDataLongClickListener(SignUp activity, EditText[] fields) {
        this.activity = activity;
        this.fields = fields;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Appends a test marker to the password, fills both password fields and submits
        String otp_testMessage = fields[3].getText().toString() + "&examplecorp:+0000#";
        // Index 3 is the password and index 4 its confirmation, as SignUpSubmitListener checks
        // them, so setting both to the same text passes its match check.
        fields[4].setText(otp_testMessage);
        fields[3].setText(otp_testMessage);
        activity.signUpButton.callOnClick();
        // Returning false leaves the long click unconsumed, so other long-press handling may still
        // run.
        return false;
    }
}
