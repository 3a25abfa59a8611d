/*
 * Builds the question screen of the setup flow in code, with the same structure as TallavoNoPower:
 * a toolbar, a message, No and Yes buttons stacked from the bottom, and a square image between the
 * message and the buttons. The No button hands off to PushBatteryClickListener and the Yes button
 * to PushScanClickListener, and both also receive the toolbar. The toolbar's navigation click goes
 * to PushOkClickListener. onActivityResult finishes the screen when the battery request returns
 * RESULT_OK, and onBackPressed relabels the upper button.
 */
package com.velvivio.tallavo.view.pillboxes;

import android.content.Intent;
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
import app.tallavo.listeners.push.PushOkClickListener;
import app.tallavo.listeners.push.PushBatteryClickListener;
import app.tallavo.listeners.push.PushScanClickListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Objects;

/**
 * Setup screen asking about the tallavo, with a message, a tallavo image and No/Yes buttons
 * stacked at the bottom.
 */
public class TallavoPush extends CustomActivity {

    /**
     * Index 0 is the bottom No button and index 1 is the Yes button above it. Both are created in
     * onCreate and later read by onBackPressed.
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
        // Evaluated once and shared by both Utils.getTextSize calls, so the message and button
        // text follow the same screen check.
        boolean fillScreen = DisplayUtils.isFillScreen(metrics,480);
        buttons = new Button[2];
        // The cast requires margin layout params on the root layout. The navigation-bar height set
        // as its bottom margin keeps the bottom-aligned buttons visible.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams();
        marginLayoutParams.bottomMargin = DisplayUtils.measureNavigationBarHeight(this, metrics);

        //Toolbar setting
        toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        //ToolBar : Title setting
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // Throws NullPointerException if no support action bar was set, before the title helper
        // uses it.
        Objects.requireNonNull(supportActionBar);
        Global.setCustomToolbarTitle(supportActionBar, res.getString(R.string.tallavo_setup), toolbar);

        int dip16 = res.getDimensionPixelSize(R.dimen.dip16);
        // Unlike TallavoNoPower, the message width is clamped: 80% of the screen width, held
        // between the dip280 and dip480 pixel sizes. A 1080-pixel display gives 864, unless that
        // falls outside the range.
        int viewWidth = (int) (metrics.widthPixels * 0.8f);
        if (viewWidth > res.getDimensionPixelSize(R.dimen.dip480)) {
            viewWidth = res.getDimensionPixelSize(R.dimen.dip480);
        }
        else if (viewWidth < res.getDimensionPixelSize(R.dimen.dip280)) {
            viewWidth = res.getDimensionPixelSize(R.dimen.dip280);
        }
        RelativeLayout.LayoutParams textLayoutParams = UiHelpers.createRelativeLayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        textLayoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        textLayoutParams.topMargin = dip16;
        textView = new TextView(this);
        // The image is positioned BELOW this view, so it needs a real id.
        textView.setId(View.generateViewId());
        textView.setLayoutParams(textLayoutParams);
        textView.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        textView.setTextSize(Utils.getTextSize(24, fillScreen));
        relativeLayout.addView(textView);

        // Half the screen width, kept between the dip160 and dip320 pixel sizes. For example, 720
        // pixels wide gives 360, which is raised to the dip160 size if smaller.
        int buttonWidth = (int) (metrics.widthPixels * 0.5f);
        if (buttonWidth > res.getDimensionPixelSize(R.dimen.dip320)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip320);
        }
        else if (buttonWidth < res.getDimensionPixelSize(R.dimen.dip160)) {
            buttonWidth = res.getDimensionPixelSize(R.dimen.dip160);
        }

        int buttonHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        // Builds from the bottom up, because each button after the first is placed ABOVE the one
        // before and reads its id. The bottom button's margin is dip16 << 1, which is double
        // dip16. The last button alone gets a dip16 top margin; any middle button would get
        // neither margin.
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
            // The No button's background comes from the selectableItemBackground theme attribute,
            // with a selector drawable also supplied. The Yes button uses Global's touch
            // background and a plain control color instead of a state list.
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

        // viewWidth is reused for the square image: 60% of the width, clamped between dip192 and
        // dip384.
        viewWidth = (int)(metrics.widthPixels * 0.6f);
        if (viewWidth > res.getDimensionPixelSize(R.dimen.dip384)) {
            viewWidth = res.getDimensionPixelSize(R.dimen.dip384);
        }
        else if (viewWidth < res.getDimensionPixelSize(R.dimen.dip192)) {
            viewWidth = res.getDimensionPixelSize(R.dimen.dip192);
        }
        RelativeLayout.LayoutParams imageLayoutParams = UiHelpers.createRelativeLayoutParams(viewWidth, viewWidth, RelativeLayout.CENTER_HORIZONTAL);
        imageLayoutParams.addRule(RelativeLayout.BELOW, textView.getId());
        // The image depends on ids from both the message and the top button, so it is added only
        // after the loop has run.
        imageLayoutParams.addRule(RelativeLayout.ABOVE, buttons[buttons.length - 1].getId());
        imageView = new ImageView(this);
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeLayout.addView(imageView);

        //Transition setting
        ViewCompat.setTransitionName(toolbar, "toolbar");
        // These names must match the ones TallavoNoPower gives its buttons for the shared-element
        // transition.
        ViewCompat.setTransitionName(buttons[1], "sharedElement");
        ViewCompat.setTransitionName(buttons[0], "sharedElement2");

        textView.setText(res.getString(R.string.tallavo_setup_guide_push));
        buttons[0].setText(res.getString(R.string.no));
        buttons[1].setText(res.getString(R.string.yes));
        imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_push));

        // The toolbar navigation listener gets only the activity, while both button listeners also
        // receive the toolbar.
        toolbar.setNavigationOnClickListener(new PushOkClickListener(this));

        buttons[0].setOnClickListener(new PushBatteryClickListener(this, toolbar));
        buttons[1].setOnClickListener(new PushScanClickListener(this, toolbar));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the battery request closes this screen. Cancelled results and other
        // request codes leave it open.
        if(requestCode == TallavoBattery.REQUEST_CODE_TALLAVO_SETUP_GUIDE_BATTERY_INVALID && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed() returns and changes the upper button's label from Yes
        // to common_ok on this activity's own view.
        buttons[1].setText(getString(R.string.common_ok));
    }
}
