/*
 * Reacts to focus changes on the add screen's input fields. Index 0, the country code, is
 * normalized whenever its focus changes. Every other index toggles a gray tint on its field's
 * background.
 */
package app.family.dose;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.family.FamilyAdd;

public class FamilyPhoneFocusListener implements View.OnFocusChangeListener {
    public final FamilyAdd add;

    public FamilyPhoneFocusListener(FamilyAdd add, int index) {
        this.add = add;
        this.index = index;
    }

    /**
     * index selects the field in add.inputFields that this listener handles, and it picks the
     * behavior in onFocusChange.
     */
    public final int index;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // This branch runs on both focus gain and focus loss, so the code is filled or prefixed
        // every time.
        if (index == 0) {

            // An empty field takes Global.getCountryCode of the application context, with "+1"
            // passed as the second argument.
            if (this.add.inputFields[0].getText().length() == 0) {
                this.add.inputFields[0].setText(Global.getCountryCode(this.add.getApplicationContext(), "+1"));
            } else {

                // A "+" is added only when missing. For example, "44" becomes "+44", while "+44"
                // is left as it is.
                if (!this.add.inputFields[0].getText().toString().startsWith("+")) {
                    String countryCode = new StringBuilder("+")
                            .append(this.add.inputFields[0].getText().toString())
                            .toString();
                    this.add.inputFields[0].setText(countryCode);
                }
            }

            return;
        }

        // A focused field has its color filter removed; an unfocused one has its background tinted
        // gray.
        if (hasFocus) {

            add.inputFields[index].getBackground().clearColorFilter();
        } else {

            add.inputFields[index].getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
    }
}
