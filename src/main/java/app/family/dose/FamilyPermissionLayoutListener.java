/*
 * Places the permission screen's button vertically after the first layout, working the same way as
 * the invite screen's layout listener. It measures from the last of the switches instead of the
 * last text view.
 */
package app.family.dose;

import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.flyingwing.android.util.DisplayUtils;
import com.velvivio.tallavo.view.family.FamilyPermission;

public class FamilyPermissionLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FamilyPermission permission;
    public final Button  button;
    public final DisplayMetrics metrics;
    public final Toolbar        toolbar;
    public final Switch[]       switches;

    public FamilyPermissionLayoutListener(FamilyPermission permission,
                                          Button button, DisplayMetrics metrics, Toolbar toolbar, Switch[] switches) {
        this.permission = permission;
        this.button = button;
        this.metrics = metrics;
        this.toolbar = toolbar;
        this.switches = switches;
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener before changing layout params makes it run once, and the
        // requestLayout that follows does not call it again.
        button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The space left is the display height minus the toolbar, the last switch's Y and height,
        // the button height, and the navigation bar. At least one switch is required.
        float height = metrics.heightPixels - toolbar.getHeight();
        height -= this.switches[this.switches.length - 1].getY();
        height -= this.switches[this.switches.length - 1].getHeight();
        height -= button.getHeight();
        height -= DisplayUtils.measureNavigationBarHeight(permission, metrics);

        int margin = (int) DisplayUtils.getRatioGoldenReverse(height);

        // A small or negative gap still yields half the button's height. For example, a 100 px
        // button gets a margin of no less than 50 px.
        if (margin < (button.getHeight() >> 1)) {

            margin = button.getHeight() >> 1;
        }
        ((RelativeLayout.LayoutParams) button.getLayoutParams()).topMargin = margin;
        // Setting the params again makes the view lay itself out with the new top margin.
        button.setLayoutParams(button.getLayoutParams());
    }
}
