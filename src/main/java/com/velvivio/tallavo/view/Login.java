/*
 * Builds the login form in code: a country calling code field and a phone number field side by
 * side, a password field below, a login button, and a forgot-password button that starts hidden.
 * Sizes come from the display width and the toolbar height. The fields are linked in focus order,
 * and all input handling goes to listener objects that receive the activity and the shared field
 * array.
 */
package com.velvivio.tallavo.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.drawer.LoginClickListener;
import app.drawer.LoginFocusListener;
import app.drawer.LoginBackListener;
import app.drawer.LoginEditorActionListener;
import app.drawer.LoginForgotPasswordListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.memory.DataHold;

public class Login extends CustomActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);
        this.setContentView(R.layout.layout_relative);
        RelativeLayout mLayout = findViewById(R.id.relative_layout);
        Resources res = this.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // textSizeOK, from DisplayUtils.isFillScreen with 480, is passed to every
        // Utils.getTextSize call below.
        boolean textSizeOK = DisplayUtils.isFillScreen(dm, 480);
        int layoutWidth;
        // Index 0 holds the calling code, 1 the phone number and 2 the password. The same array is
        // handed to the focus, click and forgot-password listeners.
        EditText[] countryCodeAndPhoneNumber = new EditText[3];
        Toolbar mToolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        mLayout.addView(mToolbar);
        this.setSupportActionBar(mToolbar);
        int statusBarHeight = DataHold.getInstance().getStatusBarHeight();
        int viewHeight = dm.heightPixels - statusBarHeight;
        // The form is 80% of the screen width, clamped to the dip280 to dip480 dimensions; a
        // screen 1080 px wide gives 864 px before clamping.
        layoutWidth = (int) (dm.widthPixels * 0.8f);
        if (layoutWidth > res.getDimensionPixelSize(R.dimen.dip480)) {
            layoutWidth = res.getDimensionPixelSize(R.dimen.dip480);
        } else if (layoutWidth < res.getDimensionPixelSize(R.dimen.dip280)) {
            layoutWidth = res.getDimensionPixelSize(R.dimen.dip280);
        }
        int toolbarHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        for (int i = 0; i < 3; i++) {
            RelativeLayout.LayoutParams param;
            if (i == 0) {
                // The calling code box is one toolbar height wide and 0.8 toolbar height tall. The
                // phone field takes layoutWidth minus that width, so together the two span exactly
                // layoutWidth.
                param = new RelativeLayout.LayoutParams(res.getDimensionPixelSize(R.dimen.toolbarHeight), (int) (toolbarHeight * 0.8f));
                param.addRule(RelativeLayout.BELOW, mToolbar.getId());
            } else if (i == 1) {
                param = new RelativeLayout.LayoutParams(layoutWidth - res.getDimensionPixelSize(R.dimen.toolbarHeight), toolbarHeight);
                // This rule reads the previous field's id, which is why each field gets its
                // generated id before the next pass of the loop.
                param.addRule(RelativeLayout.END_OF, countryCodeAndPhoneNumber[i-1].getId());
                param.addRule(RelativeLayout.BELOW, mToolbar.getId());
            } else {
                param = new RelativeLayout.LayoutParams(layoutWidth, toolbarHeight);
                param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                param.addRule(RelativeLayout.BELOW, countryCodeAndPhoneNumber[i-1].getId());
            }
            if (i == 0) {
                // Half the leftover width, computed with a right shift, centres the pair; with
                // 1080 px and 864 px the start margin is 108 px.
                param.setMarginStart((dm.widthPixels - layoutWidth) >> 1);
            } else if (i == 1){
                param.setMarginEnd(param.getMarginStart());
            }
            if (i < 2) {
                // Both fields on the first row get the same top margin, from
                // DisplayUtils.getRatioGoldenReverse applied to the usable height minus five
                // toolbar heights.
                param.topMargin = (int) DisplayUtils.getRatioGoldenReverse(viewHeight - res.getDimensionPixelSize(R.dimen.toolbarHeight) * 5);
                if (i == 0) {
                    // The extra 0.1 toolbar height centres the 0.8-high calling code box against
                    // the full-height phone field beside it.
                    param.topMargin += (int) (toolbarHeight * 0.1f);
                }
            }
            countryCodeAndPhoneNumber[i] = new EditText(this);
            countryCodeAndPhoneNumber[i].setId(View.generateViewId());
            if (i == 0) {
                // Only the calling code box gets a custom background; the other fields keep the
                // default EditText background, tinted gray.
                countryCodeAndPhoneNumber[i].setBackground(Global.getBackgroundForPhoneCountryCallingCodes(dm, ContextCompat.getColor(this, R.color.ThemeColor)));
            } else {
                countryCodeAndPhoneNumber[i].getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }
            countryCodeAndPhoneNumber[i].setLayoutParams(param);
            if (i == 0) {
                countryCodeAndPhoneNumber[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                countryCodeAndPhoneNumber[i].setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
            } else {
                countryCodeAndPhoneNumber[i].setGravity(Gravity.CENTER_VERTICAL);
                countryCodeAndPhoneNumber[i].setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
            }
            if (i < 2) {
                countryCodeAndPhoneNumber[i].setTextSize(Utils.getTextSize(18f, textSizeOK));
            } else {
                countryCodeAndPhoneNumber[i].setTextSize(Utils.getTextSize(16f, textSizeOK));
            }
            countryCodeAndPhoneNumber[i].setSingleLine(true);
            if (i == 0) {
                // Input is capped at 8 characters for the calling code and 16 for the phone
                // number; the password has no cap.
                countryCodeAndPhoneNumber[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            } else if (i == 1) {
                countryCodeAndPhoneNumber[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            }
            if (i < 2) {
                countryCodeAndPhoneNumber[i].setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                countryCodeAndPhoneNumber[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            if (i == 2) {
                // The Done action on the password keyboard goes to LoginEditorActionListener,
                // which is built with the login button.
                countryCodeAndPhoneNumber[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            mLayout.addView(countryCodeAndPhoneNumber[i]);
            countryCodeAndPhoneNumber[i].setOnFocusChangeListener(new LoginFocusListener(this, i, countryCodeAndPhoneNumber));
        }
        // Keyboard focus moves down from calling code to phone number to password.
        countryCodeAndPhoneNumber[0].setNextFocusDownId(countryCodeAndPhoneNumber[1].getId());
        countryCodeAndPhoneNumber[1].setNextFocusDownId(countryCodeAndPhoneNumber[2].getId());
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(layoutWidth, toolbarHeight);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, countryCodeAndPhoneNumber[2].getId());
        Button button = new Button(this);
        button.setId(View.generateViewId());
        button.setBackground(Global.getTouchBackground(this, dm));
        button.setLayoutParams(param);
        button.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18f, textSizeOK));
        mLayout.addView(button);
        param = new RelativeLayout.LayoutParams(layoutWidth, toolbarHeight);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, button.getId());
        Button buttonForgetPassword = new Button(this);
        // The forgot-password button is laid out below the login button even while invisible, so
        // its space stays reserved.
        buttonForgetPassword.setVisibility(View.INVISIBLE);
        buttonForgetPassword.setBackground(ContextCompat.getDrawable(this, Utils.getAttributeResource(this, android.R.attr.selectableItemBackgroundBorderless, R.drawable.selector_background_btn_rect_none_light_corners3)));
        buttonForgetPassword.setLayoutParams(param);
        buttonForgetPassword.setTextColor(Global.getTouchColorStateList(this));
        buttonForgetPassword.setTextSize(Utils.getTextSize(16f, textSizeOK));
        buttonForgetPassword.setAllCaps(false);
        mLayout.addView(buttonForgetPassword);
        // The transition name lets the login button act as a shared element in activity
        // transitions.
        ViewCompat.setTransitionName(button, "buttonLogin");
        countryCodeAndPhoneNumber[0].setHint("+XXX");
        countryCodeAndPhoneNumber[1].setHint(res.getString(R.string.phone_number_hint));
        countryCodeAndPhoneNumber[2].setHint(res.getString(R.string.password_hint));
        // The calling code starts from Global.getCountryCode with "1" as the fallback argument,
        // and is replaced by a countryCallingCode extra when that is not blank. A phone number
        // extra is applied the same way.
        countryCodeAndPhoneNumber[0].setText(Global.getCountryCode(this, "1"));
        if (this.getIntent().hasExtra("countryCallingCode") && (this.getIntent().getStringExtra("countryCallingCode").trim().length() != 0)) {
            countryCodeAndPhoneNumber[0].setText(this.getIntent().getStringExtra("countryCallingCode"));
        }
        if (this.getIntent().hasExtra("phoneNumber") && (this.getIntent().getStringExtra("phoneNumber").trim().length() != 0)) {
            countryCodeAndPhoneNumber[1].setText(this.getIntent().getStringExtra("phoneNumber"));
        }
        // Focus starts on the phone number field, since the calling code has already been filled
        // in.
        countryCodeAndPhoneNumber[1].requestFocus();
        button.setText(res.getString(R.string.login).toUpperCase());
        buttonForgetPassword.setText(res.getString(R.string.password_forgot).toLowerCase() + " ?");
        mToolbar.setNavigationOnClickListener(new LoginBackListener(this));
        countryCodeAndPhoneNumber[2].setOnEditorActionListener(new LoginEditorActionListener(this, button));
        button.setOnClickListener(new LoginClickListener(this, countryCodeAndPhoneNumber, res));
        buttonForgetPassword.setOnClickListener(new LoginForgotPasswordListener(this, button, countryCodeAndPhoneNumber));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
