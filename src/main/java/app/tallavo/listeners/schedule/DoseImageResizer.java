/*
 * One-shot layout listener that resizes an image view after the surrounding layout has been
 * measured, so that the drawable fits the vertical space left on screen.
 */
package app.tallavo.listeners.schedule;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.flyingwing.android.util.DisplayUtils;
import com.velvivio.tallavo.view.schedule.SchedulePillDose;

public class DoseImageResizer implements ViewTreeObserver.OnGlobalLayoutListener {
    public final RelativeLayout layout;
    public final Drawable drawable;
    public final ImageView image;
    public final DisplayMetrics metrics;
    public final Toolbar toolbar;

    public DoseImageResizer(SchedulePillDose dose, RelativeLayout layout, Drawable drawable, ImageView image, DisplayMetrics metrics, Toolbar toolbar) {
        this.layout = layout;
        this.drawable = drawable;
        this.image = image;
        this.metrics = metrics;
        this.toolbar = toolbar;
    }

    @Override
    public void onGlobalLayout() {
        // Runs once: fit the image into the screen height left over by the toolbar and the layout
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The height budget is screen height minus the toolbar and the whole layout, plus the
        // image's own current height, because the layout already includes the image. For example,
        // 1920 - 168 - 1200 + 600 = 1152 pixels. The last argument is true only when the drawable
        // is wider than it is tall.
        Rect size = DisplayUtils.getAppropriateSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), image.getLayoutParams().width,
                metrics.heightPixels - toolbar.getLayoutParams().height - layout.getHeight() + image.getLayoutParams().height, drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight());
        image.getLayoutParams().width = size.right;
        image.getLayoutParams().height = size.bottom;
        image.requestLayout();
    }
}
