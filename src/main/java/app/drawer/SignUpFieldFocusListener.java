/*
 * Focus handler for sign-up fields: index 0 is the country calling code, which is filled in or
 * given a leading '+' on any focus change, and other indices get a gray background tint while
 * unfocused.
 */
package app.drawer;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.SignUp;

public class SignUpFieldFocusListener implements View.OnFocusChangeListener {

    public final SignUp activity;
    public final int index;
    public final EditText[] fields;

    public SignUpFieldFocusListener(SignUp activity, int index, EditText[] fields) {
        this.activity = activity;
        this.index = index;
        this.fields = fields;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (index == 0) {
            // With an empty field, Global.getCountryCode supplies the code, given "+1" as its
            // fallback.
            if (fields[0].getText().length() == 0) {
                fields[0].setText(Global.getCountryCode(activity.getApplicationContext(), "+1"));
            } else if (!fields[0].getText().toString().startsWith("+")) {
                // For example "44" becomes "+44", which SignUpSubmitListener later joins with the
                // digits of the phone number.
                String replace = new StringBuilder("+").append(fields[0].getText().toString()).toString();
                fields[0].setText(replace);
            }
        } else {
            if (hasFocus) {
                fields[index].getBackground().clearColorFilter();
            } else {
                // SRC_IN keeps the background's shape and replaces its colours with gray.
                fields[index].getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
