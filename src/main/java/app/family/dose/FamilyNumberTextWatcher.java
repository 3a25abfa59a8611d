/*
 * Text watcher that enables the confirm button only while the watched text has at least two
 * characters and the number field inputFields[1] contains a digit. It is the counterpart of the
 * watcher that reads the code field.
 */
package app.family.dose;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.velvivio.tallavo.view.family.FamilyAdd;

public class FamilyNumberTextWatcher implements TextWatcher {
    public final FamilyAdd add;
    public final Button    button;

    public FamilyNumberTextWatcher(FamilyAdd add, Button button) {
        this.add = add;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Here the length test applies to s and the digit test to inputFields[1]. For example, s
        // of "+4" with "12" in the number field enables the button, and an empty number field
        // disables it.
        if (s.length() >= 2 &&
                this.add.inputFields[1].getText()
                        .toString()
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
