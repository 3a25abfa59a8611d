/*
 * Builds a setup screen in code on a RelativeLayout. It holds a toolbar, a message under the
 * toolbar, two buttons stacked up from the bottom edge, and a square battery image fitted between
 * the message and the upper button. Sizes come from the display width in pixels, clamped to
 * dimension resources, and the whole layout sits above the navigation bar. The toolbar and both
 * buttons get transition names shared with TallavoPush. Clicks go to three listener objects built
 * with this activity.
 */
package com.velvivio.tallavo.view.pillboxes;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.layout.UiHelpers;
import app.tallavo.listeners.push.NoPowerAnswerListener;
import app.tallavo.listeners.push.EmailSupportListener;
import app.tallavo.listeners.push.NoPowerOkListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Objects;

/**
 * Setup screen shown when the tallavo has no power: a message under the toolbar, a battery image,
 * and two buttons stacked at the bottom.
 */
public class TallavoNoPower extends CustomActivity {

    /**
     * Filled in onCreate with two buttons: index 0 is the bottom one and index 1 sits above it;
     * onBackPressed relies on both having been built.
     */
    public Button[] buttons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative);
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        Resources res = getResources();
        final Toolbar toolbar;
        TextView textView;
        ImageView imageView;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Computed once from the default display and passed to every Utils.getTextSize call, so
        // the message and button text follow the same screen check.
        boolean fillScreen = DisplayUtils.isFillScreen(metrics,480);
        buttons = new Button[2];
        // The cast needs the root layout's params to be margin params, or it throws
        // ClassCastException. The bottom margin keeps the bottom-aligned buttons clear of the
        // navigation bar.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams();
        marginLayoutParams.bottomMargin = DisplayUtils.measureNavigationBarHeight(this, metrics);

        //Toolbar setting
        toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        //ToolBar : Title setting
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // Throws NullPointerException if setSupportActionBar left no action bar, before the custom
        // title is applied.
        Objects.requireNonNull(supportActionBar);
        Global.setCustomToolbarTitle(supportActionBar, res.getString(R.string.tallavo_setup), toolbar);

        int dip16 = res.getDimensionPixelSize(R.dimen.dip16);
        // The message width is 80% of the screen width with no clamp; a 1080-pixel-wide display
        // gives 864 pixels.
        int viewWidth = (int) (metrics.widthPixels * 0.8f);
        RelativeLayout.LayoutParams textLayoutParams = UiHelpers.createRelativeLayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        textLayoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        textLayoutParams.topMargin = dip16;
        textView = new TextView(this);
        // A generated id is needed because the image is placed BELOW this view by id.
        textView.setId(View.generateViewId());
        textView.setLayoutParams(textLayoutParams);
        textView.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        textView.setTextSize(Utils.getTextSize(24, fillScreen));
        relativeLayout.addView(textView);

        // Half the screen width, clamped between the dip160 and dip320 pixel sizes. A 1080-pixel
        // display gives 540, which is kept only if it lies in that range; otherwise the nearer
        // bound is used.
        int buttonWidth = (int) (metrics.widthPixels * 0.5f);
        if (buttonWidth > res.getDimensionPixelSize(R.dimen.dip320)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip320);
        }
        else if (buttonWidth < res.getDimensionPixelSize(R.dimen.dip160)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip160);
        }

        int buttonHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        // Buttons are built from the bottom up: each later one is placed ABOVE the previous, so
        // the previous button's id must already exist. Button 0 gets a bottom margin of dip16
        // shifted left once, which is twice dip16. Only the last button gets a dip16 top margin.
        for(int i = 0; i < buttons.length; i++) {
            RelativeLayout.LayoutParams buttonLayoutParams = UiHelpers.createRelativeLayoutParams(buttonWidth, buttonHeight, RelativeLayout.CENTER_HORIZONTAL);
            if (i == 0) {
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            else {
                buttonLayoutParams.addRule(RelativeLayout.ABOVE, buttons[i - 1].getId());
            }
            if(i == 0) {
                buttonLayoutParams.bottomMargin = dip16 << 1;
            }
            else if(i == buttons.length - 1) {
                buttonLayoutParams.topMargin = dip16;
            }
            buttons[i] = new Button(this);
            buttons[i].setId(View.generateViewId());
            // The bottom button (contact us) gets a drawable resolved from the
            // selectableItemBackground theme attribute, with a selector drawable also passed in.
            // The upper button (OK) uses Global's touch background.
            if(i == 0)
                buttons[i].setBackground(ContextCompat.getDrawable(this, Utils.getAttributeResource(this, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
            else
                buttons[i].setBackground(Global.getTouchBackground(this, metrics));
            buttons[i].setLayoutParams(buttonLayoutParams);
            if(i == 0)
                buttons[i].setTextColor(Global.getTouchColorStateList(this));
            else
                buttons[i].setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
            buttons[i].setTextSize(Utils.getTextSize(18, fillScreen));
            relativeLayout.addView(buttons[i]);
        }

        // The image is square: 60% of the width, clamped between dip192 and dip384. A 1080-pixel
        // width gives 648 before the clamp.
        viewWidth = (int)(metrics.widthPixels * 0.6f);
        if (viewWidth > res.getDimensionPixelSize(R.dimen.dip384)) {
            viewWidth = res.getDimensionPixelSize(R.dimen.dip384);
        }
        else if (viewWidth < res.getDimensionPixelSize(R.dimen.dip192)) {
            viewWidth = res.getDimensionPixelSize(R.dimen.dip192);
        }
        RelativeLayout.LayoutParams imageLayoutParams = UiHelpers.createRelativeLayoutParams(viewWidth, viewWidth, RelativeLayout.CENTER_HORIZONTAL);
        imageLayoutParams.addRule(RelativeLayout.BELOW, textView.getId());
        // The image is anchored under the message and above the top button, so this must run after
        // the button loop. FIT_CENTER then scales the drawable inside that box.
        imageLayoutParams.addRule(RelativeLayout.ABOVE, buttons[buttons.length - 1].getId());
        imageView = new ImageView(this);
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeLayout.addView(imageView);

        //Transition setting
        ViewCompat.setTransitionName(toolbar, "toolbar");
        ViewCompat.setTransitionName(buttons[1], "sharedElement");
        ViewCompat.setTransitionName(buttons[0], "sharedElement2");

        textView.setText(res.getString(R.string.tallavo_setup_guide_no_power));
        buttons[0].setText(res.getString(R.string.tallavo_setup_guide_contact_us));
        buttons[1].setText(res.getString(R.string.ok));
        imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.battery_no_power));

        // Listeners are attached last, after every view exists and holds its text.
        toolbar.setNavigationOnClickListener(new NoPowerAnswerListener(this, res));
        buttons[0].setOnClickListener(new EmailSupportListener(this, res));
        buttons[1].setOnClickListener(new NoPowerOkListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After back, the buttons take the No/Yes labels that TallavoPush uses on its buttons with
        // the same transition names.
        buttons[0].setText(getString(R.string.no));
        buttons[1].setText(getString(R.string.yes));
    }
}
