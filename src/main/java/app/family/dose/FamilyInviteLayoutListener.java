/*
 * Places the invite button vertically once the screen has been laid out. It uses the space left
 * below the last text view and keeps a margin of at least half the button's height.
 */
package app.family.dose;

import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.flyingwing.android.util.DisplayUtils;
import com.velvivio.tallavo.view.family.FamilyInvite;

public class FamilyInviteLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FamilyInvite invite;
    public final Button  button;
    public final DisplayMetrics metrics;
    public final Toolbar toolbar;
    public final TextView[] views;

    public FamilyInviteLayoutListener(FamilyInvite invite, Button button, DisplayMetrics metrics, Toolbar toolbar, TextView[] views) {
        this.invite = invite;
        this.button = button;
        this.metrics = metrics;
        this.toolbar = toolbar;
        this.views = views;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first makes the listener run only once, on the first global layout after
        // registration. This also stops the layout-params change below from triggering it again.
        button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The free space is the display height minus the toolbar, the last text view's Y and
        // height, the button's own height, and the navigation bar. The views array must be
        // non-empty, because only its last element is read.
        float height = metrics.heightPixels - toolbar.getHeight();
        height -= this.views[this.views.length - 1].getY();
        height -= this.views[this.views.length - 1].getHeight();
        height -= button.getHeight();
        height -= DisplayUtils.measureNavigationBarHeight(invite, metrics);

        // The margin is DisplayUtils.getRatioGoldenReverse of that free space, cast down to an
        // int.
        int margin = (int) DisplayUtils.getRatioGoldenReverse(height);

        // This sets a floor rather than a ceiling. For example, a button 120 px high always gets a
        // top margin of at least 60 px, even when the free space is small or negative.
        if (margin < (button.getHeight() >> 1)) {

            margin = button.getHeight() >> 1;
        }
        ((RelativeLayout.LayoutParams) button.getLayoutParams()).topMargin = margin;
        // The same params object is set again so the view requests a new layout and the changed
        // topMargin takes effect.
        button.setLayoutParams(button.getLayoutParams());
    }
}
