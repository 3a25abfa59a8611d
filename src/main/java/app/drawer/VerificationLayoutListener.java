/*
 * One-time layout hook for verification that sets the title's top margin from the height left once
 * four toolbar slots, the title and the footer are taken out.
 */
package app.drawer;

import android.content.res.Resources;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyingwing.android.util.DisplayUtils;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Verification;

public class VerificationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final Verification activity;
    public final RelativeLayout layout;
    public final TextView titleView;
    public final Resources resources;
    public final TextView footerView;

    public VerificationLayoutListener(Verification activity, RelativeLayout layout, TextView titleView, Resources resources, TextView footerView) {
        this.activity = activity;
        this.layout = layout;
        this.titleView = titleView;
        this.resources = resources;
        this.footerView = footerView;
    }

    @Override
    public void onGlobalLayout() {
        // Removed before changing params, since setLayoutParams triggers another layout pass that
        // would otherwise call this again.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int measuredHeight = DisplayUtils.measureUsableHeightForOnDraw(activity);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        // Example: 1920 px usable, toolbarHeight 112 px, a 100 px title and an 80 px footer leave
        // 1920 - 448 - 100 - 80 = 1292 px for getRatioGoldenReverse; the margin is assigned, not
        // added.
        params.topMargin = (int) DisplayUtils.getRatioGoldenReverse(measuredHeight - resources.getDimensionPixelSize(R.dimen.toolbarHeight) * 4 - titleView.getHeight() - footerView.getHeight());
        titleView.setLayoutParams(params);
    }
}
