/*
 * Text watcher that enables the confirm button only while both the country-code field and the
 * watched text look usable. It reacts in onTextChanged; the other two callbacks do nothing.
 */
package app.family.dose;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.velvivio.tallavo.view.family.FamilyAdd;

public class FamilyCodeTextWatcher implements TextWatcher {
    public final FamilyAdd add;
    public final Button    button;

    public FamilyCodeTextWatcher(FamilyAdd add, Button button) {
        this.add = add;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s is the new text of the field this watcher is attached to, while the code is always
        // read from inputFields[0]. For example, a code of "+1" and text "5" enable the button,
        // but a code of "+" disables it whatever s holds.
        if (add.inputFields[0].getText().length() >= 2 &&
                s.toString()
                        .replaceAll("[^0-9]", "").length() != 0) {

            this.button.setEnabled(true);
        } else {

            this.button.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
