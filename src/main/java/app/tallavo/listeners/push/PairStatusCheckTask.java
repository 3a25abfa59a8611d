/*
 * Runnable that reads the pairing activity's pairStatus extra and, unless it is -6030, -6031, 6030
 * or -3, shows pairing state -6060 under the given name.
 */
package app.tallavo.listeners.push;

import android.content.res.Resources;
import android.widget.Button;
import android.widget.ImageView;

import com.velvivio.tallavo.view.pillboxes.TallavoAdd;

public final class PairStatusCheckTask implements Runnable {
    public final TallavoAdd activity;
    public final Resources resources;
    public final ImageView[] imageViews;
    public final Button[] buttons;
    public final String name;

    public PairStatusCheckTask(TallavoAdd activity, Resources resources, ImageView[] imageViews, Button[] buttons, String name) {
        this.activity = activity;
        this.resources = resources;
        this.imageViews = imageViews;
        this.buttons = buttons;
        this.name = name;
    }

    @Override
    public final void run() {
        // Read when run, not when constructed, so status written into the activity's intent since
        // then is seen. A missing extra counts as 0 and therefore shows -6060.
        int pairStatus = activity.getIntent().getIntExtra("pairStatus", 0);
        switch (pairStatus) {
            case -6030:
            case -6031:
            case 6030:
            case -3:
                break;
            default:
                activity.showPairingState(resources, imageViews, buttons, name, -6060);
                break;
        }
    }
}
