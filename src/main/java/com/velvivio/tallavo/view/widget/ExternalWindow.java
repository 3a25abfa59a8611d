/*
 * Builds full-screen guide overlays as plain View trees, plus one popup sheet, for a caller to
 * attach and remove. Each guide method reads the default display metrics, sizes its parts from
 * dimension resources and the screen width, and then positions an avatar, a looped arrow under it,
 * message text and a bottom button. The parts are placed with RelativeLayout rules that point at
 * each other's ids, so each id is set before any later rule reads it. Closing a guide is left to
 * the caller's listener on the button. The popup sheet reports every dismissal back through a
 * SubWindow.ClickAction.
 */
package com.velvivio.tallavo.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;

public class ExternalWindow {
    /**
     * Returns a touch-blocking overlay with the family or caregiver text chosen by type, and two
     * dots above the button. Type 0 uses the left arrow, the family text and a next button. Any
     * other type uses the right arrow, the caregiver text and an ok button. The caller supplies
     * the avatar drawable, the overlay background and the avatar's top offset. The returned view
     * already carries MarginLayoutParams, and its button calls closeListener.
     */
    public static View getFamilyTabGuide(Context context, int marginTop, Drawable icon, Drawable overlay, int type, View.OnClickListener closeListener) {
        Resources res = context.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // With no WindowManager, dm keeps its default values, so the screen-width-based sizes
        // below start from zero and the button width falls to its lower clamp.
        if(windowManager != null) windowManager.getDefaultDisplay().getMetrics(dm);
        boolean largeDisplay = DisplayUtils.isFillScreen(dm, 480);
        int margin = res.getDimensionPixelSize(R.dimen.dip16);
        ViewGroup.MarginLayoutParams rlLP = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Reserves a bottom strip as tall as the measured navigation bar, so the bottom-aligned
        // button sits above it.
        rlLP.bottomMargin = DisplayUtils.measureNavigationBarHeight(context, dm);
        RelativeLayout container = new RelativeLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Consumes every touch that reaches the container, so a tap that no child handles
                // stops here instead of reaching the views behind the guide.
                return true;
            }
        };
        container.setBackground(overlay);
        container.setLayoutParams(rlLP);
        // This is a fixed resource id rather than a generated one, so the guide can be looked up
        // as R.id.familyGuide.
        container.setId(R.id.familyGuide);

        RelativeLayout.LayoutParams avatarLP;
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        gd.setCornerRadius(Global.getRoundNarrowRadius(dm));
        avatarLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        avatarLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The caller's marginTop alone sets the avatar's vertical position, and every other part
        // below hangs from the avatar.
        avatarLP.topMargin = marginTop;
        ImageView avatar = new ImageView(context);
        // The id has to exist before arrowLP reads it for the BELOW rule. Without it getId returns
        // View.NO_ID, and the arrow would not be placed under the avatar.
        avatar.setId(View.generateViewId());
        avatar.setBackground(gd);
        avatar.setLayoutParams(avatarLP);
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(avatar);

        // Only type 0 selects the left-skewed arrow. Every other value gets the right-skewed one.
        Drawable arrow = ContextCompat.getDrawable(context, type == 0 ? R.drawable.arrow_loop_up_skewed_left : R.drawable.arrow_loop_up_skewed_right);
        int arrowWidth = largeDisplay ? res.getDimensionPixelSize(R.dimen.dip64) : res.getDimensionPixelSize(R.dimen.dip56);
        // Scales the height by the drawable's intrinsic aspect ratio. The +0.0f makes the product
        // a float before dividing. For example, an intrinsic size of 48x72 and a width of 168 px
        // give 72 * 168 / 48 = 252 px, where integer math on 72 / 48 first would have truncated
        // the ratio to 1.
        int arrowHeight = (int) ((arrow.getIntrinsicHeight() + 0.0f) * arrowWidth / arrow.getIntrinsicWidth());
        RelativeLayout.LayoutParams arrowLP = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        arrowLP.addRule(type == 0 ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLP.addRule(RelativeLayout.BELOW, avatar.getId());
        if(type == 0) {
            // Shifting by 2 gives four margins from the chosen side, for example 48 px becomes 192
            // px.
            arrowLP.leftMargin = margin << 2;
        } else {
            arrowLP.rightMargin = margin << 2;
        }
        ImageView arrowImageView = new ImageView(context);
        arrowImageView.setId(View.generateViewId());
        arrowImageView.setLayoutParams(arrowLP);
        arrowImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(arrowImageView);

        // Takes a third of the screen width, clamped between dip120 and dip200. If those resolve
        // to 360 and 600 px, a 1080 px screen gives 356, which is raised to 360.
        int buttonWidth = (int)(dm.widthPixels * 0.33f);
        if(buttonWidth > res.getDimensionPixelSize(R.dimen.dip200)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip200);
        } else if(buttonWidth < res.getDimensionPixelSize(R.dimen.dip120)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip120);
        }
        int buttonHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLP.topMargin = margin;
        // Shifting by 1 gives a bottom gap of two margins, above the navigation bar margin already
        // set on the container.
        buttonLP.bottomMargin = margin << 1;
        Button button = new Button(context);
        button.setId(View.generateViewId());
        button.setBackground(Global.getTouchBackground(context, dm));
        button.setLayoutParams(buttonLP);
        button.setTextColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18.0f, largeDisplay));
        container.addView(button);

        View[] dots = new View[2];
        int dotSize = res.getDimensionPixelSize(R.dimen.dip8);
        for(int idx = 0; idx < dots.length; idx ++) {
            RelativeLayout.LayoutParams dotLP = new RelativeLayout.LayoutParams(dotSize, dotSize);
            // The first dot has no RIGHT_OF rule, so its left margin is measured from the parent's
            // left edge. Later dots chain to the previous dot, whose id was generated on the
            // previous pass.
            if(idx > 0) dotLP.addRule(RelativeLayout.RIGHT_OF, dots[idx - 1].getId());
            dotLP.addRule(RelativeLayout.ABOVE, button.getId());
            // For example, with a 1080 px width and 24 px dots, (1080 - 72) >> 1 = 504, so the
            // dots cover 504-528 and 552-576, around the centre at 540.
            if(idx == 0) {
                // center the two dots and the gap between them horizontally
                dotLP.leftMargin = (dm.widthPixels - 3 * dotSize) >> 1;
            } else {
                // The gap equals one dot width, which is why the first margin subtracts three dot
                // sizes.
                dotLP.leftMargin = dotSize;
            }

            dots[idx] = new View(context);
            dots[idx].setId(View.generateViewId());
            // The two dots swap their colour arguments. For type 0 the first dot gets the
            // ThemeColor entries and the second gets the ColorControlNormal ones, and type 1 is
            // the reverse. Any other type sets no dot background.
            if(type == 0) {
                if(idx == 0) {
                    dots[idx].setBackground(Global.getTouchBackground(context, new int[]{
                            R.color.GrayAlphaAA,
                            R.color.ThemeColor,
                            R.color.ThemeColor,
                            R.color.ThemeColor}, Global.getRoundRadius(dotSize, dotSize),
                            ContextCompat.getColorStateList(context, R.color.ColorControlNormal), null));
                } else if(idx == 1) {
                    dots[idx].setBackground(Global.getTouchBackground(context, new int[]{
                            R.color.GrayAlphaAA,
                            R.color.ColorControlNormal,
                            R.color.ColorControlNormal,
                            R.color.ColorControlNormal},
                            Global.getRoundRadius(dotSize, dotSize),
                            ContextCompat.getColorStateList(context, R.color.ThemeColor), null));
                }
            } else if(type == 1) {
                if(idx == 0) {
                    dots[idx].setBackground(Global.getTouchBackground(context, new int[]{
                            R.color.GrayAlphaAA,
                            R.color.ColorControlNormal,
                            R.color.ColorControlNormal,
                            R.color.ColorControlNormal}, Global.getRoundRadius(dotSize, dotSize),
                            ContextCompat.getColorStateList(context, R.color.ThemeColor), null));
                } else if(idx == 1) {
                    dots[idx].setBackground(Global.getTouchBackground(context, new int[]{
                            R.color.GrayAlphaAA,
                            R.color.ThemeColor,
                            R.color.ThemeColor,
                            R.color.ThemeColor},
                            Global.getRoundRadius(dotSize, dotSize),
                            ContextCompat.getColorStateList(context, R.color.ColorControlNormal), null));
                }
            }
            dots[idx].setLayoutParams(dotLP);
            container.addView(dots[idx]);
        }

        RelativeLayout.LayoutParams messageLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLP.addRule(RelativeLayout.BELOW, arrowImageView.getId());
        // The message takes the space between the arrow and the dot row. dots[0] is enough as the
        // anchor because both dots share one row above the button.
        messageLP.addRule(RelativeLayout.ABOVE, dots[0].getId());
        messageLP.setMarginStart(margin);
        messageLP.setMarginEnd(margin);
        TextView messageView = new TextView(context);
        messageView.setId(View.generateViewId());
        messageView.setLayoutParams(messageLP);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        messageView.setTextSize(Utils.getTextSize(24.0f, largeDisplay));
        container.addView(messageView);

        messageView.setText(res.getString(type == 0 ? R.string.family_family_guide_text : R.string.family_caregiver_guide_text));
        button.setText(res.getString(type == 0 ? R.string.common_next : R.string.ok));

        avatar.setImageDrawable(icon);
        arrowImageView.setImageDrawable(arrow);

        // The guide never removes itself. Only closeListener acts on the button tap.
        button.setOnClickListener(closeListener);
        return container;
    }

    /**
     * Builds the same kind of touch-blocking guide as the family one, but with a separate
     * background and overlay layer, a fixed left arrow, no dots and no fixed container id. The
     * message sits between the arrow and the button.
     */
    public static View getHistoryTabGuide(Context context, int marginTop, Drawable icon, Drawable background, Drawable overlay, View.OnClickListener closeListener) {
        Resources res = context.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(dm);
        }
        boolean largeDisplay = DisplayUtils.isFillScreen(dm, 480);
        int margin = res.getDimensionPixelSize(R.dimen.dip16);
        ViewGroup.MarginLayoutParams rlLP = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlLP.bottomMargin = DisplayUtils.measureNavigationBarHeight(context, dm);
        RelativeLayout container = new RelativeLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;//consume all touch events in this window.
            }
        };
        // The container draws the caller's background. The overlay goes on a full-size child that
        // is added first, so it is drawn beneath the avatar, arrow, button and text.
        container.setBackground(background);
        container.setLayoutParams(rlLP);

        RelativeLayout.LayoutParams viewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View transparent = new View(context);
        transparent.setBackground(overlay);
        transparent.setLayoutParams(viewLP);
        container.addView(transparent);

        RelativeLayout.LayoutParams avatarLP;
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        gd.setCornerRadius(Global.getRoundNarrowRadius(dm));
        avatarLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        avatarLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        avatarLP.topMargin = marginTop;
        ImageView avatar = new ImageView(context);
        avatar.setId(View.generateViewId());
        avatar.setBackground(gd);
        avatar.setLayoutParams(avatarLP);
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(avatar);

        Drawable arrow = ContextCompat.getDrawable(context, R.drawable.arrow_loop_up_skewed_left);
        int arrowWidth = largeDisplay ? res.getDimensionPixelSize(R.dimen.dip64) : res.getDimensionPixelSize(R.dimen.dip56);
        int arrowHeight = (int) ((arrow.getIntrinsicHeight() + 0.0f) * arrowWidth / arrow.getIntrinsicWidth());
        RelativeLayout.LayoutParams arrowLP = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        arrowLP.addRule(RelativeLayout.BELOW, avatar.getId());
        // The arrow's left edge lines up with the avatar's left edge instead of keeping a margin
        // from the parent.
        arrowLP.addRule(RelativeLayout.ALIGN_LEFT, avatar.getId());
        ImageView arrowImageView = new ImageView(context);
        arrowImageView.setId(View.generateViewId());
        arrowImageView.setLayoutParams(arrowLP);
        arrowImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(arrowImageView);

        int buttonWidth = (int)(dm.widthPixels * 0.33f);
        if(buttonWidth > res.getDimensionPixelSize(R.dimen.dip200)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip200);
        } else if(buttonWidth < res.getDimensionPixelSize(R.dimen.dip120)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip120);
        }
        int buttonHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLP.topMargin = margin;
        buttonLP.bottomMargin = margin << 1;
        Button button = new Button(context);
        button.setId(View.generateViewId());
        button.setBackground(Global.getTouchBackground(context, dm));
        button.setLayoutParams(buttonLP);
        button.setTextColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18.0f, largeDisplay));
        container.addView(button);

        RelativeLayout.LayoutParams messageLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLP.addRule(RelativeLayout.BELOW, arrowImageView.getId());
        // With no dots here, the message is anchored straight above the button.
        messageLP.addRule(RelativeLayout.ABOVE, button.getId());
        messageLP.setMarginStart(margin);
        messageLP.setMarginEnd(margin);
        TextView messageView = new TextView(context);
        messageView.setId(View.generateViewId());
        messageView.setLayoutParams(messageLP);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        messageView.setTextSize(Utils.getTextSize(24.0f, largeDisplay));
        container.addView(messageView);

        messageView.setText(res.getString(R.string.history_date_guide_tap));
        button.setText(res.getString(R.string.ok));
        avatar.setImageDrawable(icon);
        arrowImageView.setImageDrawable(arrow);
        button.setOnClickListener(closeListener);
        return container;
    }

    /**
     * Wraps popSheet in a focusable popup sized to its content and returns it without showing it.
     * Showing it is left to the caller.
     */
    public static PopupWindow getPopupSheet(Context context, View popSheet, View anchor, SubWindow.ClickAction action) {
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_background_mtrl_mult));
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Focus together with outside touch lets a tap outside the popup dismiss it, and that
        // dismissal runs the listener below.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(popSheet);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, whatever caused it, reports anchor with -2 and null. Nothing is
                // reported when action is null.
                if(action != null) action.action(anchor, -2, null);
            }
        });
        return popupWindow;
    }

    /**
     * Builds the schedule-edit guide. Next to the arrow is a tip line sized to the arrow's height,
     * and a message sits below them. Its top offset is larger than the other guides', and its
     * container does not override touch handling.
     */
    public static View getScheduleEditGuide(Context context, int marginTop, Drawable icon, Drawable background, Drawable overlay, View.OnClickListener closeListener) {
        Resources res = context.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(dm);
        }
        boolean largeDisplay = DisplayUtils.isFillScreen(dm, 480);
        int margin = res.getDimensionPixelSize(R.dimen.dip16);
        ViewGroup.MarginLayoutParams rlLP = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlLP.bottomMargin = DisplayUtils.measureNavigationBarHeight(context, dm);
        // Unlike the two tab guides, this container keeps RelativeLayout's default onTouchEvent
        // instead of consuming every touch.
        RelativeLayout container = new RelativeLayout(context);
        container.setBackground(background);
        container.setLayoutParams(rlLP);

        RelativeLayout.LayoutParams viewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View transparent = new View(context);
        transparent.setBackground(overlay);
        transparent.setLayoutParams(viewLP);
        container.addView(transparent);

        RelativeLayout.LayoutParams avatarLP;
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        gd.setCornerRadius(Global.getRoundNarrowRadius(dm));
        avatarLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        avatarLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        avatarLP.setMarginStart(margin);
        avatarLP.setMarginEnd(margin);
        // Adds dip48 on large displays, or dip40 otherwise, on top of the caller's offset.
        avatarLP.topMargin = marginTop + res.getDimensionPixelSize(largeDisplay ? R.dimen.dip48 : R.dimen.dip40);
        ImageView avatar = new ImageView(context);
        avatar.setId(View.generateViewId());
        avatar.setBackground(gd);
        avatar.setLayoutParams(avatarLP);
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(avatar);

        Drawable arrow = ContextCompat.getDrawable(context, R.drawable.arrow_loop_up_skewed_left);
        int arrowWidth = largeDisplay ? res.getDimensionPixelSize(R.dimen.dip64) : res.getDimensionPixelSize(R.dimen.dip56);
        int arrowHeight = (int) ((arrow.getIntrinsicHeight() + 0.0f) * arrowWidth / arrow.getIntrinsicWidth());
        RelativeLayout.LayoutParams arrowLP = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        arrowLP.addRule(RelativeLayout.ALIGN_PARENT_START);
        arrowLP.addRule(RelativeLayout.BELOW, avatar.getId());
        arrowLP.setMarginStart(margin);
        ImageView arrowImageView = new ImageView(context);
        arrowImageView.setId(View.generateViewId());
        arrowImageView.setLayoutParams(arrowLP);
        arrowImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(arrowImageView);

        // Giving the tip the arrow's height puts its centred text level with the arrow.
        RelativeLayout.LayoutParams editTipsLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrowHeight);
        editTipsLP.addRule(RelativeLayout.END_OF, arrowImageView.getId());
        editTipsLP.addRule(RelativeLayout.BELOW, avatar.getId());
        // The end margin mirrors the arrow's start margin plus its width. For example, with a 48
        // px margin and a 168 px arrow, the tip spans from 216 px after the start to 216 px before
        // the end, so its centred text is centred on the screen.
        editTipsLP.setMarginEnd(arrowImageView.getLayoutParams().width + margin);
        TextView editTipsView = new TextView(context);
        editTipsView.setLayoutParams(editTipsLP);
        editTipsView.setGravity(Gravity.CENTER);
        editTipsView.setTextColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        editTipsView.setTextSize(Utils.getTextSize(24.0f, largeDisplay));
        container.addView(editTipsView);

        RelativeLayout.LayoutParams messageLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The message has no ABOVE rule, so it just wraps its text under the arrow row.
        messageLP.addRule(RelativeLayout.BELOW, arrowImageView.getId());
        messageLP.setMarginStart(margin);
        messageLP.setMarginEnd(margin);
        TextView messageView = new TextView(context);
        messageView.setId(View.generateViewId());
        messageView.setLayoutParams(messageLP);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        messageView.setTextSize(Utils.getTextSize(24.0f, largeDisplay));
        container.addView(messageView);

        int buttonWidth = (int)(dm.widthPixels * 0.33f);
        if(buttonWidth > res.getDimensionPixelSize(R.dimen.dip200)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip200);
        } else if(buttonWidth < res.getDimensionPixelSize(R.dimen.dip120)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip120);
        }
        int buttonHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLP.topMargin = margin;
        buttonLP.bottomMargin = margin << 1;
        // No id is generated for this button because no layout rule refers to it.
        Button button = new Button(context);
        button.setBackground(Global.getTouchBackground(context, dm));
        button.setLayoutParams(buttonLP);
        button.setTextColor(ContextCompat.getColor(context, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18.0f, largeDisplay));
        container.addView(button);

        editTipsView.setText(res.getString(R.string.schedule_edit_guide_tap));
        messageView.setText(res.getString(R.string.schedule_edit_guide_text));
        button.setText(res.getString(R.string.ok));
        avatar.setImageDrawable(icon);
        arrowImageView.setImageDrawable(arrow);
        button.setOnClickListener(closeListener);
        return container;
    }
}
