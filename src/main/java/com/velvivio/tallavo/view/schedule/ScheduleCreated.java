/*
 * Builds a confirmation screen in code. Under a transparent toolbar it stacks a heading, a square
 * image and two buttons in a scrolling relative layout, and each view is tied to the one above it
 * by a BELOW rule on a generated id. The "isAddSchedule" extra chooses between the add and update
 * titles. Taps on the toolbar's navigation icon, the start button and the skip button go to three
 * separate listener objects. A RESULT_OK from an activity started here is passed back to the
 * caller and closes this screen, and the back key also returns RESULT_OK with the extras this
 * screen received.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.tallavo.listeners.schedule.ImageResizeLayoutListener;
import app.tallavo.listeners.schedule.ScheduleCreatedDoneClickListener;
import app.tallavo.listeners.schedule.ScheduleCreatedNameClickListener;
import app.tallavo.listeners.schedule.ScheduleCreatedSaveClickListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Objects;

public class ScheduleCreated extends CustomActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation request comes before setContentView, so the layout below is inflated
        // only after the orientation call has been made.
        Global.requestOrientation(ScheduleCreated.this);
        setContentView(R.layout.layout_relative_scroll_relative);
        /*Layout*/
        ScrollView relativeScrollView = findViewById(R.id.relative_scroll_view);
        // The views built below are added to this inner layout, so they scroll; the toolbar goes
        // into the outer relative_layout and stays fixed.
        RelativeLayout relativeScrollLayout = findViewById(R.id.relative_scroll_relative_layout);
        Resources resource = getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The result feeds every Utils.getTextSize call below, so all text on the screen is scaled
        // the same way.
        boolean isFillsScreen = DisplayUtils.isFillScreen(displayMetrics, 480);
        /*Setting*/
        ((RelativeLayout.LayoutParams) relativeScrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams) relativeScrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(ScheduleCreated.this, displayMetrics);
        // The scroll view's BELOW rule names R.id.toolbar, so the scroll view is placed under a
        // sibling with that id inside relative_layout.
        Toolbar toolbar = Global.getToolbar(ScheduleCreated.this, ContextCompat.getDrawable(ScheduleCreated.this, R.color.Transparent), true);
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // This throws NullPointerException if setSupportActionBar left no action bar, rather than
        // passing null into setCustomToolbarTitle.
        Objects.requireNonNull(actionBar);
        // A missing "isAddSchedule" extra reads as false, so the update title is shown unless the
        // caller asks for add.
        Global.setCustomToolbarTitle(actionBar, resource.getString(getIntent().getBooleanExtra("isAddSchedule", false) ? R.string.schedule_add : R.string.schedule_update), toolbar);
        /*Layout*/
        int margin = resource.getDimensionPixelSize(R.dimen.dip16);
        // The column is 80% of the display width, for example 1080 px gives 864, and the next line
        // clamps it between the dip280 and dip480 dimensions.
        int width = (int) (displayMetrics.widthPixels * 0.8F);
        width = width > resource.getDimensionPixelSize(R.dimen.dip480) ? resource.getDimensionPixelSize(R.dimen.dip480) : width < resource.getDimensionPixelSize(R.dimen.dip280) ? resource.getDimensionPixelSize(R.dimen.dip280) : width;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = margin;
        TextView textView = new TextView(ScheduleCreated.this);
        // The generated id lets the image below anchor itself with a BELOW rule; a view without an
        // id cannot be named in one.
        textView.setId(View.generateViewId());
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(ScheduleCreated.this, R.color.TextColor));
        textView.setTextSize(Utils.getTextSize(24.0F, isFillsScreen));
        relativeScrollLayout.addView(textView);

        Drawable drawable = ContextCompat.getDrawable(ScheduleCreated.this, R.drawable.pill);
        // The image is a width by width square, the same width as the text and buttons, so all four line
        // up.
        layoutParams = new RelativeLayout.LayoutParams(width, width);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, textView.getId());
        layoutParams.topMargin = margin;
        ImageView imageView = new ImageView(ScheduleCreated.this);
        imageView.setId(View.generateViewId());
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeScrollLayout.addView(imageView);

        // Both buttons take the toolbar's height, so they match the bar above them.
        int buttonHeight = resource.getDimensionPixelSize(R.dimen.toolbarHeight);
        layoutParams = new RelativeLayout.LayoutParams(width, buttonHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, imageView.getId());
        layoutParams.topMargin = margin;
        Button startButton = new Button(ScheduleCreated.this);
        startButton.setId(View.generateViewId());
        startButton.setBackground(Global.getTouchBackground(ScheduleCreated.this, displayMetrics));
        startButton.setLayoutParams(layoutParams);
        startButton.setTextColor(ContextCompat.getColor(ScheduleCreated.this, R.color.ColorControlNormal));
        startButton.setTextSize(Utils.getTextSize(18.0F, isFillsScreen));
        relativeScrollLayout.addView(startButton);

        layoutParams = new RelativeLayout.LayoutParams(width, buttonHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, startButton.getId());
        // The skip button has no top margin, so it sits right under the start button; its bottom
        // margin keeps the end of the scrolled content off the edge.
        layoutParams.bottomMargin = margin;
        Button doneButton = new Button(ScheduleCreated.this);
        // The background resource id comes from Utils.getAttributeResource, given the theme
        // attribute selectableItemBackground and a fallback drawable resource.
        doneButton.setBackground(ContextCompat.getDrawable(ScheduleCreated.this, Utils.getAttributeResource(ScheduleCreated.this, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
        doneButton.setLayoutParams(layoutParams);
        doneButton.setTextColor(Global.getTouchColorStateList(ScheduleCreated.this));
        doneButton.setTextSize(Utils.getTextSize(18.0F, isFillsScreen));
        relativeScrollLayout.addView(doneButton);
        /*Listener*/
        ImageResizeLayoutListener imageResizeLayoutListener = new ImageResizeLayoutListener(ScheduleCreated.this, relativeScrollLayout, drawable, imageView, displayMetrics, toolbar);
        // The listener is attached before the texts and the image are set, so it is in place for
        // the layout passes those changes cause.
        relativeScrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(imageResizeLayoutListener);
        /*Value*/
        textView.setText(resource.getString(R.string.schedule_pill_text));
        startButton.setText(resource.getString(R.string.schedule_lets_go));
        doneButton.setText(resource.getString(R.string.common_skip));
        imageView.setImageDrawable(drawable);
        /*Click*/
        toolbar.setNavigationOnClickListener(new ScheduleCreatedDoneClickListener(ScheduleCreated.this));
        // The start button's listener gets the toolbar as well as the activity, unlike the other
        // two listeners.
        startButton.setOnClickListener(new ScheduleCreatedNameClickListener(ScheduleCreated.this, toolbar));
        doneButton.setOnClickListener(new ScheduleCreatedSaveClickListener(ScheduleCreated.this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is passed on; any other result leaves this screen open so the user can
        // choose again.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is reported as RESULT_OK, not as cancel, and the reply carries a copy of the extras
        // this activity was started with.
        setResult(RESULT_OK, new Intent().putExtras(getIntent().getExtras()));
        finish();
    }
}
