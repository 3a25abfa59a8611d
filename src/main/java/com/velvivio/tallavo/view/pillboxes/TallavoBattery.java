/*
 * Builds a setup screen in code inside a RelativeLayout: a toolbar at the top, a prompt below it,
 * two buttons stacked at the bottom and a picture fitted between the prompt and the upper button.
 * The boolean "isDoubleConfirm" intent extra sets the prompt text, whether the bottom button
 * shows, the button labels and whether the buttons get transition names. Clicks go to listener
 * objects built with this activity; the upper button's listener also gets the mode, the toolbar
 * and the button array. A RESULT_OK result for request code 101 is passed back to the caller and
 * closes this screen.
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
import app.tallavo.listeners.push.BatteryFinishListener;
import app.tallavo.listeners.push.BatteryOkListener;
import app.tallavo.listeners.push.BatteryTransitionListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Objects;

/**
 * Battery step of the tallavo setup. It shows a prompt, a picture and either an OK button or a
 * No/Yes pair, depending on the "isDoubleConfirm" extra.
 */
public class TallavoBattery extends CustomActivity {
    /**
     * Only a result that carries this request code and RESULT_OK is forwarded by onActivityResult.
     */
    public static final int REQUEST_CODE_TALLAVO_SETUP_GUIDE_BATTERY_INVALID = 101;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Other request codes, or a cancelled result, leave this screen open.
        if (requestCode == REQUEST_CODE_TALLAVO_SETUP_GUIDE_BATTERY_INVALID
                && resultCode == RESULT_OK) {
            // The returned intent is handed on as received, so the caller sees the same extras.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative);

        final RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        final Resources res = getResources();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean isFillScreen = DisplayUtils.isFillScreen(dm, 480);

        // Index 0 is the bottom button (No) and index 1 sits above it (OK or Yes). The same array
        // is passed to the upper button's listener.
        final Button[] buttons = new Button[2];

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams();
        // Sets the root's bottom margin to the height DisplayUtils measures, which lifts the
        // bottom button by that amount.
        params.bottomMargin = DisplayUtils.measureNavigationBarHeight(this, dm);

        final Toolbar toolbar = Global.getToolbar(
                this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        // Throws if no action bar is set.
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        Global.setCustomToolbarTitle(actionBar, res.getString(R.string.tallavo_setup), toolbar);

        int textLayoutLeftRightMargin = res.getDimensionPixelSize(R.dimen.dip16);
        // The prompt is 80% of the screen width, so a 1080-px-wide screen gives 864 px.
        RelativeLayout.LayoutParams txtLayoutParams = UiHelpers.createRelativeLayoutParams((int) (dm.widthPixels * 0.8f), RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        txtLayoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        txtLayoutParams.topMargin = textLayoutLeftRightMargin;
        TextView txtView = new TextView(this);
        txtView.setId(View.generateViewId());
        txtView.setLayoutParams(txtLayoutParams);
        txtView.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        txtView.setTextSize(Utils.getTextSize(24, isFillScreen));
        relativeLayout.addView(txtView);

        // Half the screen width, clamped between dip160 and dip320. If those resolve to 480 and
        // 960 px, a 720-px screen gives 360, which is raised to 480.
        int btnWidth = (int)(dm.widthPixels * 0.5f);
        if(btnWidth > res.getDimensionPixelSize(R.dimen.dip320)) {
            btnWidth = res.getDimensionPixelSize(R.dimen.dip320);
        } else if(btnWidth < res.getDimensionPixelSize(R.dimen.dip160)) {
            btnWidth = res.getDimensionPixelSize(R.dimen.dip160);
        }
        int btnHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);

        for(int index = 0; index < buttons.length; index++) {
            RelativeLayout.LayoutParams btnLayoutParams = UiHelpers.createRelativeLayoutParams(btnWidth, btnHeight, RelativeLayout.CENTER_HORIZONTAL);
            // Button 0 is pinned to the bottom and button 1 is placed above it. The loop has to
            // run in this order, because button 1 reads the id generated for button 0 on the pass
            // before.
            if(index == 0) {
                btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                btnLayoutParams.addRule(RelativeLayout.ABOVE, buttons[index - 1].getId());
            }

            if(index == 0) {
                // Shifting left by one doubles the margin, so 48 px becomes 96 px.
                btnLayoutParams.bottomMargin = textLayoutLeftRightMargin << 1;
            } else if(index == 1) {
                // This top margin opens a gap between button 1 and the picture, which is anchored
                // above it.
                btnLayoutParams.topMargin = textLayoutLeftRightMargin;
            }

            buttons[index] = new Button(this);
            buttons[index].setId(View.generateViewId());

            if(index == 0) {
                // The selectableItemBackground theme attribute supplies the background, with the
                // local drawable as the fallback.
                buttons[index].setBackground(ContextCompat.getDrawable(this, Utils.getAttributeResource(this, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
            } else {
                buttons[index].setBackground(Global.getTouchBackground(this, dm));
            }
            buttons[index].setLayoutParams(btnLayoutParams);
            if(index == 0) {
                buttons[index].setTextColor(Global.getTouchColorStateList(this));
            } else {
                buttons[index].setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
            }
            buttons[index].setTextSize(Utils.getTextSize(18, isFillScreen));
            relativeLayout.addView(buttons[index]);
        }
        
        
        // Square size of 80% of the width, clamped between dip280 and dip480.
        int picSize = (int)(dm.widthPixels * 0.8f);
        if(picSize > res.getDimensionPixelSize(R.dimen.dip480)) {
        	picSize = res.getDimensionPixelSize(R.dimen.dip480);
        } else if(picSize < res.getDimensionPixelSize(R.dimen.dip280)) {
        	picSize = res.getDimensionPixelSize(R.dimen.dip280);
        }
        RelativeLayout.LayoutParams picLayoutParams = UiHelpers.createRelativeLayoutParams(picSize, picSize, RelativeLayout.CENTER_HORIZONTAL);
        // The BELOW/ABOVE pair bounds the picture between the prompt and button 1. FIT_CENTER
        // scales the drawable into whatever box results without distorting it.
        picLayoutParams.addRule(RelativeLayout.BELOW, txtView.getId());
        picLayoutParams.addRule(RelativeLayout.ABOVE, buttons[1].getId());
        ImageView pictureView = new ImageView(this);
        pictureView.setLayoutParams(picLayoutParams);
        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeLayout.addView(pictureView);
        
        final Intent intent = getIntent();
        final boolean isDoubleConfirm = intent.getBooleanExtra("isDoubleConfirm", false);
        // INVISIBLE rather than GONE keeps the space for button 0, so button 1 stays in the same
        // place in both modes.
        buttons[0].setVisibility(isDoubleConfirm?View.VISIBLE:View.INVISIBLE);

        // These names pair views for shared-element transitions. The buttons are named only in
        // double-confirm mode.
        ViewCompat.setTransitionName(toolbar, "toolbar");
        if(isDoubleConfirm) {
            ViewCompat.setTransitionName(buttons[1], "sharedElement");
            ViewCompat.setTransitionName(buttons[0], "sharedElement2");
        }
        
        txtView.setText(res.getString(isDoubleConfirm ? R.string.tallavo_setup_guide_battery_confirm : R.string.tallavo_setup_guide_battery));
        
        // Reads the same extra again. In single mode button 0 gets no text and stays invisible, so
        // only the OK button can be seen.
        if(intent.getBooleanExtra("isDoubleConfirm", false)) {
            buttons[0].setText(res.getString(R.string.no));
            buttons[1].setText(res.getString(R.string.yes));
        } else {
            buttons[1].setText(res.getString(R.string.common_ok));
        }
        
        pictureView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tallavo_battery_down));
        
        toolbar.setNavigationOnClickListener(new BatteryFinishListener(this));
        
        // Button 0's listener is attached in both modes, but an invisible view receives no clicks.
        buttons[0].setOnClickListener(new BatteryOkListener(this));
        // This listener gets the mode flag, the toolbar and the whole button array along with the
        // activity.
        buttons[1].setOnClickListener(new BatteryTransitionListener(
                this, isDoubleConfirm, toolbar, buttons));
    }
    
    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
}
