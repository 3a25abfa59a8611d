/*
 * One-shot layout listener that resizes an image view so a drawable fits the space left on screen
 * once the surrounding layout has been measured. It unregisters itself on its first call. It then
 * computes a fitting size with DisplayUtils.getAppropriateSize and writes that width and height
 * back into the image's layout params.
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
import com.velvivio.tallavo.view.schedule.SchedulePillBottle;

public class ImageSizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final RelativeLayout layout;
    public final Drawable drawable;
    public final ImageView imageView;
    public final DisplayMetrics metrics;
    public final Toolbar toolbar;

    public ImageSizeLayoutListener(SchedulePillBottle activity, RelativeLayout layout, Drawable drawable, ImageView imageView, DisplayMetrics metrics, Toolbar toolbar) {
        this.layout = layout;
        this.drawable = drawable;
        this.imageView = imageView;
        this.metrics = metrics;
        this.toolbar = toolbar;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first makes this run once; the resize below starts another layout pass
        // that would otherwise call it again.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The height bound is the screen height minus the toolbar and the layout height, with the
        // image's own height added back since it is part of the layout; e.g. 1920 - 168 - 1400 +
        // 300 = 652 pixels.
        Rect rect = DisplayUtils.getAppropriateSize(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                imageView.getLayoutParams().width,
                metrics.heightPixels - toolbar.getLayoutParams().height - layout.getHeight() + imageView.getLayoutParams().height,
                drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight() ? true : false);
        // The rect's right and bottom are read as the chosen width and height.
        imageView.getLayoutParams().width = rect.right;
        imageView.getLayoutParams().height = rect.bottom;
        imageView.requestLayout();
    }
}
