/*
 * Supplies static data binding adapters that layouts use through custom attributes. They start
 * animations, set image resources, adjust ConstraintLayout height percentages, enlarge a text
 * prefix, colour a SwipeRefreshLayout indicator and underline text. Each method acts only on the
 * view it is given and keeps no state.
 */
package com.velvivio.tallavo.view.widget;

import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.BindingAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DataBindingAdapter {
    @BindingAdapter("imageAnimation")
    public static void setAnim(final ImageView view, final Drawable drawable) {
        // Only an AnimationDrawable is set and started; a null drawable or any other kind leaves
        // the ImageView unchanged.
        if (drawable != null && drawable instanceof AnimationDrawable) {
            view.setImageDrawable(drawable);
            ((AnimationDrawable) drawable).start();
        }
    }

    @BindingAdapter("animation")
    public static void setAnimation(final ImageView view, final Animation animation) {
        // A null animation clears any running animation, so binding null stops it.
        if (animation != null) {
            view.startAnimation(animation);
        } else {
            view.clearAnimation();
        }
    }

    @BindingAdapter("layout_constraintHeight_percent")
    public static void setHeightPercent(final View view, final Number value) {
        // The view must be a ConstraintLayout child, or the cast throws ClassCastException.
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        // A value of 1 or more pins the top to the parent's top instead of setting a percentage; a
        // value below 1, e.g. 0.4, becomes the height percentage of 40%.
        if (value.floatValue() >= 1.0F) {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        } else {
            layoutParams.matchConstraintPercentHeight = value.floatValue();
        }

        // Reassigning the params requests a new layout so the change takes effect.
        view.setLayoutParams(layoutParams);
    }

    @BindingAdapter("android:src")
    public static void setImageResource(final ImageView imv, final int resource) {
        imv.setImageResource(resource);
    }

    @BindingAdapter({"biggerIndex", "android:text"})
    public static void setStartBiggerFont(final TextView view, final int biggerIndex,
                                          final String text) {
        try{
            // The first biggerIndex characters are drawn at twice the size: text "98%" with index
            // 2 enlarges "98". Empty text changes nothing. Any exception, such as null text or an
            // index past the end, is swallowed and leaves the view's previous text.
            if (text.length() > 0) {
                final SpannableString str = new SpannableString(text);
                str.setSpan(new RelativeSizeSpan(2.0F), 0, biggerIndex,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                view.setText(str);
            }
        }catch(final Exception e){

        }

    }

    @BindingAdapter("themeColorScheme")
    public static void setTheme(final SwipeRefreshLayout view,
                                final boolean enabled) {
        // False leaves the current colour scheme as it is.
        if (enabled) {
            view.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light,
                    android.R.color.holo_orange_light, android.R.color.holo_red_light);
        }
    }

    @BindingAdapter("underline")
    public static void setUnderline(final TextView view,
                                    final boolean enabled) {
        if (enabled) {
            // The flag is only ever added, so binding false does not remove an underline that is
            // already set.
            view.setPaintFlags((view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG));
        }
    }
}
