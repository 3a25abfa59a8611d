/*
 * Closes the info screen on a click through ActivityCompat.finishAfterTransition, so any shared
 * element return transition plays before it finishes.
 */
package app.tallavo.listeners.push;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.pillboxes.TallavoInfo;

/**
 * Finish (with animation) click listener
 */
public class InfoFinishListener implements View.OnClickListener {

    public final TallavoInfo info;

    public InfoFinishListener(TallavoInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        ActivityCompat.finishAfterTransition(info);
    }
}
