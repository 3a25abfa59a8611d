/*
 * After every layout pass, widens the first view's tap area leftward to its parent's left edge by
 * installing a touch delegate on the parent. The rectangle is rebuilt on each pass so that it
 * follows the view's current bounds.
 */
package app.tallavo.listeners.push;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velvivio.tallavo.view.pillboxes.TallavoInfo;

/**
 * Expand the first view's touch area to the left edge of its parent
 */
public class TouchAreaExpander implements ViewTreeObserver.OnGlobalLayoutListener {

    public final TextView[] views;

    public TouchAreaExpander(TallavoInfo info, TextView[] views) {
        this.views = views;
    }

    @Override
    public void onGlobalLayout() {
        final Rect rect = new Rect();
        views[0].getHitRect(rect);
        // getHitRect gives bounds in parent coordinates, so a left of 0 is the parent's edge. For
        // example, (120, 10, 300, 50) becomes (0, 10, 300, 50).
        rect.left = 0;
        ((View) views[0].getParent()).setTouchDelegate(new TouchDelegate(rect, views[0]));
    }
}
