/*
 * Tints a verification input's background gray while it is unfocused and clears the tint when it
 * gains focus, acting on its stored field rather than the view passed in.
 */
package app.drawer;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;

import com.velvivio.tallavo.view.Verification;

public class VerificationFocusListener implements View.OnFocusChangeListener {

    public final EditText field;

    public VerificationFocusListener(Verification activity, EditText field) {
        this.field = field;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            field.getBackground().clearColorFilter();
        } else {
            field.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
    }
}
