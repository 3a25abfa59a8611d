/*
 * Focus handler for the login fields: the field at index 0 holds the country calling code and is
 * normalised to start with '+' on each focus change, while every other field is tinted gray when
 * it loses focus and untinted when it gains it.
 */
package app.drawer;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.Login;

public class LoginFocusListener implements View.OnFocusChangeListener {

    public final Login activity;
    public final int index;
    public final EditText[] fields;

    public LoginFocusListener(Login activity, int index, EditText[] fields) {
        this.activity = activity;
        this.index = index;
        this.fields = fields;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (index == 0) {
            // Runs on both focus gain and loss; an empty field gets its value from
            // Global.getCountryCode, with "+1" passed as the fallback.
            if (fields[0].getText().length() == 0) {
                fields[0].setText(Global.getCountryCode(activity.getApplicationContext(), "+1"));
            } else if (!fields[0].getText().toString().startsWith("+")) {
                // Example: "886" becomes "+886", and text already starting with '+' is left alone.
                String replace = new StringBuilder("+").append(fields[0].getText().toString()).toString();
                fields[0].setText(replace);
            }
        } else {
            if (hasFocus) {
                fields[index].getBackground().clearColorFilter();
            } else {
                // SRC_IN paints the background gray while keeping its alpha shape.
                fields[index].getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
