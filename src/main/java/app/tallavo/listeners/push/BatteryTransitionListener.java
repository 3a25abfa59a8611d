/*
 * Starts the next step from the battery screen when a view is clicked, and isDoubleConfirm picks
 * which screen follows. Each path builds scene transition options from view-and-name pairs, and
 * those names must match transition names on the target screen's views for the shared elements to
 * animate. The no-power path expects a result back through its request code. The push path starts
 * the screen without a result and passes the "pillboxes" extra on unchanged.
 */
package app.tallavo.listeners.push;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.velvivio.tallavo.view.pillboxes.TallavoBattery;
import com.velvivio.tallavo.view.pillboxes.TallavoNoPower;
import com.velvivio.tallavo.view.pillboxes.TallavoPush;

/**
 * Opens the no-power screen or the push screen with a shared element transition
 */
public class BatteryTransitionListener implements View.OnClickListener {

    /**
     * Only the first entry is read, and only on the double-confirm path.
     */
    public final Button[] buttons;
    public final Toolbar toolbar;
    public final boolean isDoubleConfirm;
    public final TallavoBattery battery;

    public BatteryTransitionListener(TallavoBattery battery, boolean isDoubleConfirm, Toolbar toolbar, Button[] buttons) {
        this.battery = battery;
        this.isDoubleConfirm = isDoubleConfirm;
        this.toolbar = toolbar;
        this.buttons = buttons;
    }

    /**
     * With isDoubleConfirm, opens the no-power screen for a result (request code
     * REQUEST_CODE_TALLAVO_SETUP_GUIDE_BATTERY_INVALID), sharing the toolbar, the clicked view and
     * the first button. Otherwise it opens the push screen with two shared views.
     */
    @Override
    public void onClick(View v) {
        if (isDoubleConfirm) {
            final Pair<View, String> pair = Pair.create((View) toolbar, "toolbar");
            final Pair<View, String> pair2 = Pair.create(v, "sharedElement");
            // buttons needs at least one entry here, or indexing it throws
            // ArrayIndexOutOfBoundsException.
            final Pair<View, String> pair3 = Pair.create((View) buttons[0], "sharedElement2");
            final Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(battery, pair, pair2, pair3).toBundle();
            final Intent intent = new Intent(battery, TallavoNoPower.class);
            ActivityCompat.startActivityForResult(battery, intent, TallavoBattery.REQUEST_CODE_TALLAVO_SETUP_GUIDE_BATTERY_INVALID, bundle);
        } else {
            // Naming the toolbar and the clicked view before building the options makes each view
            // carry the name its pair maps to.
            ViewCompat.setTransitionName(toolbar, "toolbar");
            ViewCompat.setTransitionName(v, "sharedElement");
            final Pair<View, String> pair = Pair.create((View) toolbar, "toolbar");
            final Pair<View, String> pair2 = Pair.create(v, "sharedElement");
            final Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(battery, pair, pair2).toBundle();
            final Intent intent = new Intent(battery, TallavoPush.class);
            // Copies the "pillboxes" string from the battery screen's own intent; if that extra is
            // absent, null is passed on.
            intent.putExtra("pillboxes", battery.getIntent().getStringExtra("pillboxes"));
            battery.startActivity(intent, bundle);
        }
    }
}
