// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

public final class DisplayUtils {

    /** 1 - 1/phi: the smaller part of a golden-ratio split. */
    private static final float GOLDEN_RATIO_REVERSE = 0.381966f;

    private DisplayUtils() {
    }

    /** Receives the measured heights once the window has been laid out. */
    public interface MeasureCallback {
        void completed(int statusBarHeight, int toolbarHeight);
    }

    /** True when the shorter side of the display has at least minPixels pixels. */
    public static boolean isFillScreen(DisplayMetrics metrics, int minPixels) {
        return Math.min(metrics.widthPixels, metrics.heightPixels) >= minPixels;
    }

    /** The display width in portrait (the shorter side) or in landscape (the longer side). */
    public static int getWidthPixels(DisplayMetrics metrics, boolean isPortrait) {
        return isPortrait ? Math.min(metrics.widthPixels, metrics.heightPixels)
                : Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /** The smaller golden-ratio share of value (about 38.2 %). */
    public static float getRatioGoldenReverse(float value) {
        return value * GOLDEN_RATIO_REVERSE;
    }

    /**
     * Scales a width x height image to fit maxWidth x maxHeight keeping its aspect ratio. It is
     * fitted to maxWidth first when fitWidth is true, else to maxHeight first; if the other side
     * then overflows, it is fitted to that side instead. The size is returned as right and bottom.
     */
    public static Rect getAppropriateSize(int width, int height, int maxWidth, int maxHeight, boolean fitWidth) {
        if (width <= 0 || height <= 0) {
            return new Rect(0, 0, 0, 0);
        }
        float scale = fitWidth ? (float) maxWidth / width : (float) maxHeight / height;
        if (fitWidth && height * scale > maxHeight) {
            scale = (float) maxHeight / height;
        } else if (!fitWidth && width * scale > maxWidth) {
            scale = (float) maxWidth / width;
        }
        return new Rect(0, 0, Math.round(width * scale), Math.round(height * scale));
    }

    /**
     * Height of the navigation bar: the real display height minus the height in metrics (which
     * the platform gives without the navigation bar); 0 when there is none.
     */
    public static int measureNavigationBarHeight(Context context, DisplayMetrics metrics) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        DisplayMetrics real = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(real);
        return Math.max(0, real.heightPixels - metrics.heightPixels);
    }

    /** Height of the window area not covered by the status and navigation bars; needs a laid-out window. */
    public static int measureUsableHeightForOnDraw(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.height();
    }

    /** Height of the status bar; needs a laid-out window. */
    public static int measureStatusBarHeightForOnDraw(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * Waits until the window is about to draw its first frame, then reports the status bar height
     * and the theme's toolbar (action bar) height to callback.
     */
    public static void measureUsableHeightWaitOnDraw(final Activity activity, final MeasureCallback callback) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                int toolbarHeight = 0;
                TypedValue typedValue = new TypedValue();
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                    toolbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,
                            activity.getResources().getDisplayMetrics());
                }
                callback.completed(measureStatusBarHeightForOnDraw(activity), toolbarHeight);
                return true;
            }
        });
    }
}
