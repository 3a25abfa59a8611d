/*
 * Fits an image into the screen height left over once the layout has been measured, keeping the
 * drawable's own proportions.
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
import com.velvivio.tallavo.view.schedule.ScheduleCreated;

public class ImageResizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final RelativeLayout layout;
	public final Drawable drawable;
	public final ImageView image;
	public final DisplayMetrics metrics;
	public final Toolbar toolbar;
	
	public ImageResizeLayoutListener(
			ScheduleCreated created, RelativeLayout layout, Drawable drawable, ImageView image, DisplayMetrics metrics,
			Toolbar toolbar
	) {
		this.layout = layout;
		this.drawable = drawable;
		this.image = image;
		this.metrics = metrics;
		this.toolbar = toolbar;
	}
	
	@Override
	public void onGlobalLayout() {
//		Resize only once, after the first layout pass
		layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		// The height limit is the screen height minus the toolbar height and the laid-out
		// container height, plus the image's current height, because the container height already
		// counts the image. For example, a 1920-pixel screen, a 168-pixel toolbar, a 1200-pixel
		// container and a 400-pixel image leave 952 pixels. The last argument tells whether the
		// drawable is wider than it is tall.
		Rect resize = DisplayUtils.getAppropriateSize(
				drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				image.getLayoutParams().width,
				metrics.heightPixels - toolbar.getLayoutParams().height - layout.getHeight() + image.getLayoutParams().height,
				drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()
		);
		image.getLayoutParams().width = resize.right;
		image.getLayoutParams().height = resize.bottom;
		image.requestLayout();
	}
	
}
