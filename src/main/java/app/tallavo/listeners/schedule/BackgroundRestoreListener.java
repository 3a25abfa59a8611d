/*
 * An animator listener that, once an animation ends, can put a saved drawable back as the
 * background of the schedule screen's window decor view.
 */
package app.tallavo.listeners.schedule;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import com.velvivio.tallavo.view.schedule.ScheduleInfo;

public class BackgroundRestoreListener extends AnimatorListenerAdapter {
    public final ScheduleInfo activity;
    public final boolean restoreBackground;
    public final Drawable background;

    public BackgroundRestoreListener(ScheduleInfo activity, boolean restoreBackground, Drawable background) {
        this.activity = activity;
        this.restoreBackground = restoreBackground;
        this.background = background;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // When restoreBackground is false nothing happens at the end, so whatever background the
        // animation left stays in place.
        if (restoreBackground) {
            activity.getWindow().getDecorView().setBackground(background);
        }
    }
}
