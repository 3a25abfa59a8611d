/*
 * One-shot layout listener that adds top margin to the text view when the layout nearly fills the
 * usable height below the toolbar.
 */
package app.tallavo.listeners.schedule;

import android.content.res.Resources;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyingwing.android.util.DisplayUtils;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

public class TopMarginLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SchedulePillName activity;
    public final RelativeLayout layout;
    public final Resources resources;
    public final TextView textView;

    public TopMarginLayoutListener(SchedulePillName activity, RelativeLayout layout, Resources resources, TextView textView) {
        this.activity = activity;
        this.layout = layout;
        this.resources = resources;
        this.textView = textView;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first keeps the margin change from running this listener again on the next
        // layout pass.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int toHere = DisplayUtils.measureUsableHeightForOnDraw(activity) - resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        int available = toHere - layout.getHeight();
        int drop = resources.getDimensionPixelSize(R.dimen.dip32);
        // The margin changes only when the leftover space is positive and smaller than dip32, and
        // it becomes their average; e.g. 20 px left with a 64 px drop gives (20 + 64) >> 1 = 42.
        if (available > 0 && available < drop) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.topMargin = (available + drop) >> 1;
            textView.setLayoutParams(layoutParams);
        }
    }
}
