/*
 * Closes the add-member activity on a click through ActivityCompat.finishAfterTransition, so any
 * exit transition can run first.
 */
package app.family.dose;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.family.FamilyAdd;

public class FamilyAddCloseListener implements View.OnClickListener {
    public final FamilyAdd add;

    public FamilyAddCloseListener(FamilyAdd add) {
        this.add = add;
    }

    @Override
    public void onClick(View v) {
        ActivityCompat.finishAfterTransition(add);
    }
}
