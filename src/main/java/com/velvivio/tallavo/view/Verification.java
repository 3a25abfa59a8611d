/*
 * Builds the verification screen in code inside the RelativeLayout from layout_relative. It stacks
 * a top note, one centered code field, a verify button, a bottom note, and a resend-SMS button
 * aligned to the verify button's end, using BELOW rules. The launching intent supplies a calling
 * code and a phone number, which are joined into one string shared by the verify and resend
 * listeners. The intent also carries a sender extra naming the launching activity class. Listeners
 * from app.drawer receive this activity and the views or values they need, and onBackPressed uses
 * the sender extra to relabel the public verifyButton.
 */
package com.velvivio.tallavo.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.drawer.VerificationLayoutListener;
import app.drawer.VerificationBackListener;
import app.drawer.VerificationFocusListener;
import app.drawer.ResendSmsClickListener;
import app.drawer.VerificationEditorActionListener;
import app.drawer.VerificationSubmitListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;

import java.util.Objects;

/**
 * <b>Verification</b> is a subclass of {@link CustomActivity} implementing
 * the app's user verification activity. Here, the user is able to enter the verification code received in the SMS.
 *
 * @see SignUp
 * @see Login
 * @see PasswordForgot
 */
public class Verification extends CustomActivity {

    public static final int UNSET = 0;
    /**
     * Assigned in onCreate and dereferenced by onBackPressed; it is public, so listeners that
     * receive this activity can reach it.
     */
    public Button verifyButton;

    /**
     * Called when back button is pressed
     */
    @Override
    public void onBackPressed() {
        // After the default back handling, the button text is set to the label matching the sender
        // extra, compared against the class names of SignUp, Login and PasswordForgot. Each class
        // name is on the left of equals, so a missing (null) sender matches none of them and the
        // text stays unchanged.
        super.onBackPressed();
        Intent intent = getIntent();
        if (SignUp.class.getName().equals(intent.getStringExtra(getString(R.string.sender))))
            verifyButton.setText(getString(R.string.sign_up));
        else if (Login.class.getName().equals(intent.getStringExtra(getString(R.string.sender))))
            verifyButton.setText(getString(R.string.login));
        else if (PasswordForgot.class.getName().equals(intent.getStringExtra(getString(R.string.sender))))
            verifyButton.setText(getString(R.string.password_reset));
    }

    /**
     * {@inheritDoc}
     * Here widgets are assigned to {@link #verifyButton} and {@link TextView} for the Edits
     * hints and texts. {@link RelativeLayout} is used to layout the UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the same static flag in Global that SignUp sets in its onCreate.
        Global.shouldIgnoreForGoHomePage = true;

        Global.requestOrientation(this);

        setContentView(R.layout.layout_relative);
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);

        Resources resources = getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Fills displayMetrics with the default display's size; widthPixels feeds the clamped
        // width here and the resend button's end margin later.
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);

        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), resources.getString(R.string.verify_account), toolbar);

        // Takes 80% of the screen width, then clamps it to the pixel sizes of dip480 and dip280.
        // For example, 1080 px gives 864, which is kept when it lies between those bounds.
        int pixelWidth = (int) (displayMetrics.widthPixels * 0.8F);
        if (pixelWidth > resources.getDimensionPixelSize(R.dimen.dip480))
            pixelWidth = resources.getDimensionPixelSize(R.dimen.dip480);
        else if (pixelWidth < resources.getDimensionPixelSize(R.dimen.dip280))
            pixelWidth = resources.getDimensionPixelSize(R.dimen.dip280);

        // The top note is as wide as the column and as tall as its wrapped text; its generated id
        // anchors the code field below it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pixelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        TextView textViewTop = new TextView(this);
        textViewTop.setId(View.generateViewId());
        textViewTop.setLayoutParams(layoutParams);
        textViewTop.setTextColor(ContextCompat.getColor(this, R.color.TextHint));
        textViewTop.setTextSize(Utils.getTextSize(18f, isFillScreen));
        relativeLayout.addView(textViewTop);

        int toolbarPixelSize = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        // The code field is a full-width, toolbar-high box centered under the top note.
        layoutParams = new RelativeLayout.LayoutParams(pixelWidth, toolbarPixelSize);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, textViewTop.getId());
        EditText editTextVerifyCodeCenter = new EditText(this);
        editTextVerifyCodeCenter.setId(View.generateViewId());
        // The default EditText background is tinted gray with SRC_IN, which recolors it but keeps
        // its shape.
        editTextVerifyCodeCenter.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        editTextVerifyCodeCenter.setLayoutParams(layoutParams);
        editTextVerifyCodeCenter.setGravity(Gravity.CENTER);
        editTextVerifyCodeCenter.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        editTextVerifyCodeCenter.setTextSize(Utils.getTextSize(18f, isFillScreen));
        editTextVerifyCodeCenter.setSingleLine(true);
        // Phone keypad with a Done action for the editor action listener attached near the end of
        // onCreate. No InputFilter is set, so the code length is not capped.
        editTextVerifyCodeCenter.setInputType(InputType.TYPE_CLASS_PHONE);
        editTextVerifyCodeCenter.setImeOptions(EditorInfo.IME_ACTION_DONE);
        relativeLayout.addView(editTextVerifyCodeCenter);

        layoutParams = new RelativeLayout.LayoutParams(pixelWidth, toolbarPixelSize);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, editTextVerifyCodeCenter.getId());
        // Same width and height as the code field, centered directly under it.
        verifyButton = new Button(this);
        verifyButton.setId(View.generateViewId());
        verifyButton.setBackground(Global.getTouchBackground(this, displayMetrics));
        verifyButton.setLayoutParams(layoutParams);
        verifyButton.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        verifyButton.setTextSize(Utils.getTextSize(18f, isFillScreen));
        relativeLayout.addView(verifyButton);

        layoutParams = new RelativeLayout.LayoutParams(pixelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, verifyButton.getId());
        // The bottom note sits dip16 below the verify button, and its id anchors the resend
        // button.
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.dip16);
        TextView textViewBottom = new TextView(this);
        textViewBottom.setId(View.generateViewId());
        textViewBottom.setLayoutParams(layoutParams);
        textViewBottom.setTextColor(ContextCompat.getColor(this, R.color.TextHint));
        textViewBottom.setTextSize(Utils.getTextSize(16f, isFillScreen));

        relativeLayout.addView(textViewBottom);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.BELOW, textViewBottom.getId());
        layoutParams.setMarginEnd((displayMetrics.widthPixels - verifyButton.getLayoutParams().width) >> 1);
        Button resendSmsButton = new Button(this);
        // Uses the theme's borderless selectable background, with the rectangle selector drawable
        // passed as the fallback resource.
        resendSmsButton.setBackground(ContextCompat.getDrawable(this, Utils.getAttributeResource(this, android.R.attr.selectableItemBackgroundBorderless, R.drawable.selector_background_btn_rect_none_light_corners3)));
        resendSmsButton.setLayoutParams(layoutParams);
        resendSmsButton.setTextColor(Global.getTouchColorStateList(this));
        resendSmsButton.setTextSize(Utils.getTextSize(16f, isFillScreen));
        relativeLayout.addView(resendSmsButton);

        // Registered once all views are in the hierarchy; on each global layout pass the listener
        // has access to the layout, both notes and resources.
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new VerificationLayoutListener(this, relativeLayout, textViewTop, resources, textViewBottom));

        // Shares the name "sharedElement" with PasswordForgot's reset button, so a shared-element
        // transition can pair the two buttons.
        ViewCompat.setTransitionName(verifyButton, "sharedElement");

        Intent intent = getIntent();
        // Joins the two extras by string concatenation; for example, "+1" and "2345" give
        // "+12345". A missing extra contributes the text "null".
        String phoneNumber = intent.getStringExtra("countryCallingCode") + intent.getStringExtra("phoneNumber");

        editTextVerifyCodeCenter.setHint(resources.getString(R.string.verify_account_hint));
        textViewTop.setText(resources.getString(R.string.verify_account_text_top));
        textViewBottom.setText(resources.getString(R.string.verify_account_text_bottom));
        verifyButton.setText(resources.getString(R.string.verify_account).toUpperCase());
        resendSmsButton.setText(resources.getString(R.string.verify_account_resend_sms).toUpperCase());

        // The back and submit listeners receive the launching intent; the submit and resend
        // listeners both receive the same joined phone number.
        toolbar.setNavigationOnClickListener(new VerificationBackListener(this, intent));
        editTextVerifyCodeCenter.setOnFocusChangeListener(new VerificationFocusListener(this, editTextVerifyCodeCenter));
        editTextVerifyCodeCenter.setOnEditorActionListener(new VerificationEditorActionListener(this));
        verifyButton.setOnClickListener(new VerificationSubmitListener(this, editTextVerifyCodeCenter, resources, intent, phoneNumber));
        resendSmsButton.setOnClickListener(new ResendSmsClickListener(this, resources, phoneNumber));

    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
