/*
 * Builds the password-reset screen entirely in code inside the RelativeLayout from
 * layout_relative. The screen has a transparent toolbar, an explanatory text, a row with a country
 * calling code field beside a phone number field, and a reset button under that row. Every width
 * comes from one screen-derived width clamped between two dimensions, so the stacked views line up
 * and stay horizontally centered. The fields are prefilled from the launching intent's extras.
 * Behavior is handed to listener objects from app.drawer, which receive this activity and the
 * views they work on: the focus listeners share one EditText array, and the send-SMS listener gets
 * the same array plus resources.
 */
package com.velvivio.tallavo.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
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

import app.drawer.CountryCodeFocusListener;
import app.drawer.ToolbarMarginLayoutListener;
import app.drawer.PasswordForgotCloseListener;
import app.drawer.ForgotEditorActionListener;
import app.drawer.SendSmsClickListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;

import java.util.Objects;

public class PasswordForgot extends CustomActivity {

    /**
     * Builds the country calling code and phone number fields and the password reset button.
     *
     * @param savedInstanceState The saved instance state, having the stored state if any earlier
     *                           version of the activity was destroyed and dismissed
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.requestOrientation(this);

        setContentView(R.layout.layout_relative);
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);

        Resources resources = getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Fills displayMetrics with the default display's size; widthPixels drives every width and
        // margin below, so this must run before any layout params are built.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);

        // The toolbar's id is the BELOW anchor for the explanatory text, so the toolbar must exist
        // before that text's rules are created.
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), resources.getString(R.string.password_forgot), toolbar);

        // Takes 80% of the screen width, then clamps it to the pixel sizes of dip480 and dip280.
        // For example, a 1080 px wide screen gives 864, which is kept when it lies between those
        // bounds, while a very wide screen is capped at dip480's pixel size.
        int editPixelWidth = (int) (displayMetrics.widthPixels * 0.8F);
        if (editPixelWidth > resources.getDimensionPixelSize(R.dimen.dip480))
            editPixelWidth = resources.getDimensionPixelSize(R.dimen.dip480);
        else if (editPixelWidth < resources.getDimensionPixelSize(R.dimen.dip280))
            editPixelWidth = resources.getDimensionPixelSize(R.dimen.dip280);

        int toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        // The text height equals the toolbar height, so the code field's 0.8 height and 0.1 top
        // margin below are both fractions of the toolbar height.
        int textViewHeight = toolbarHeight;

        // The explanatory text is as wide as the field row and centered under the toolbar; its
        // generated id is the BELOW anchor for both input fields.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(editPixelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        TextView textViewForgotPasswordText = new TextView(this);
        textViewForgotPasswordText.setId(View.generateViewId());
        textViewForgotPasswordText.setLayoutParams(layoutParams);
        textViewForgotPasswordText.setTextColor(ContextCompat.getColor(this, R.color.TextHint));
        textViewForgotPasswordText.setTextSize(Utils.getTextSize(16f, isFillScreen));
        relativeLayout.addView(textViewForgotPasswordText);

        // Index 0 is the country calling code, index 1 the phone number.
        EditText[] editText = new EditText[2];
        // Only indices 0 and 1 are built. Both fields sit in one row below the text, with the
        // number field attached to the code field's end. Their widths, toolbarHeight and
        // editPixelWidth - toolbarHeight, add up to editPixelWidth.
        for (int index = 0; index < 2; index++) {

            if (index == 0) {
                // With the 10% top margin set further down, the 80%-high code field is vertically
                // centered beside the full-height number field. For example, a toolbarHeight of
                // 168 gives a height of 134 and a margin of 16.
                layoutParams = new RelativeLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.toolbarHeight), (int) (textViewHeight * 0.8F));
                layoutParams.addRule(RelativeLayout.BELOW, textViewForgotPasswordText.getId());
            } else if (index == 1) {
                layoutParams = new RelativeLayout.LayoutParams(editPixelWidth - resources.getDimensionPixelSize(R.dimen.toolbarHeight), toolbarHeight);
                // END_OF needs editText[0]'s id, so index 0 must already have been created and
                // given an id in the previous iteration.
                layoutParams.addRule(RelativeLayout.END_OF, editText[index - 1].getId());
                layoutParams.addRule(RelativeLayout.BELOW, textViewForgotPasswordText.getId());
            } else {
                layoutParams = new RelativeLayout.LayoutParams(editPixelWidth, toolbarHeight);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.BELOW, editText[index - 1].getId());
            }

            // Half of the leftover width goes before the code field, which centers the whole row
            // as a unit: (1080 - 864) >> 1 = 108 px.
            if (index == 0)
                layoutParams.setMarginStart((displayMetrics.widthPixels - editPixelWidth) >> 1);
            else if (index == 1)
                layoutParams.setMarginEnd(layoutParams.getMarginStart());

            if (index == 0)
                layoutParams.topMargin = (int) (textViewHeight * 0.1F);

            editText[index] = new EditText(this);
            editText[index].setId(View.generateViewId());
            if (index == 0) {
                // Only the code field gets the calling-code background. The number field keeps the
                // default EditText background, tinted gray with SRC_IN, which recolors the
                // drawable's pixels but keeps its shape.
                editText[index].setBackground(Global.getBackgroundForPhoneCountryCallingCodes(displayMetrics, ContextCompat.getColor(this, R.color.ThemeColor)));
            } else
                editText[index].getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            editText[index].setLayoutParams(layoutParams);
            if (index == 0) {
                editText[index].setGravity(Gravity.CENTER);
                editText[index].setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
            } else {
                editText[index].setGravity(Gravity.CENTER_VERTICAL);
                editText[index].setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
            }

            editText[index].setTextSize(Utils.getTextSize(18f, isFillScreen));
            editText[index].setSingleLine(true);
            // Caps the code field at 8 characters and the number field at 16.
            if (index == 0)
                editText[index].setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            else if (index == 1)
                editText[index].setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            // Both fields bring up the phone keypad; only the number field shows a Done action,
            // which reaches the editor action listener attached to it at the end of onCreate.
            editText[index].setInputType(InputType.TYPE_CLASS_PHONE);
            if (index == 1)
                editText[index].setImeOptions(EditorInfo.IME_ACTION_DONE);
            relativeLayout.addView(editText[index]);
            // At index 0 the second array slot is still null, but the listener holds the array
            // reference itself, so it sees editText[1] once the next iteration fills it.
            editText[index].setOnFocusChangeListener(new CountryCodeFocusListener(this, index, editText));
        }

        // Runs after the loop because editText[1] has no id until the second iteration; it sends
        // downward focus navigation from the code field to the number field.
        editText[0].setNextFocusDownId(editText[1].getId());

        // The reset button spans the full field width and is centered directly under the number
        // field.
        RelativeLayout.LayoutParams resetPasswordLayoutParams = new RelativeLayout.LayoutParams(editPixelWidth, toolbarHeight);
        resetPasswordLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        resetPasswordLayoutParams.addRule(RelativeLayout.BELOW, editText[1].getId());
        Button buttonResetPassword = new Button(this);
        buttonResetPassword.setId(View.generateViewId());
        buttonResetPassword.setBackground(Global.getTouchBackground(this, displayMetrics));
        buttonResetPassword.setLayoutParams(resetPasswordLayoutParams);
        buttonResetPassword.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        buttonResetPassword.setTextSize(Utils.getTextSize(18f, isFillScreen));
        relativeLayout.addView(buttonResetPassword);

        // Registered only after all views are in the hierarchy. It is called on each global layout
        // pass of this view tree and receives the layout, the explanatory text and resources.
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ToolbarMarginLayoutListener(this, relativeLayout, textViewForgotPasswordText, resources));

        // Transition names pair views with same-named views in another activity during
        // shared-element transitions; Verification gives its verify button the same name,
        // "sharedElement".
        ViewCompat.setTransitionName(buttonResetPassword, "sharedElement");
        ViewCompat.setTransitionName(editText[0], "sharedElement2");
        ViewCompat.setTransitionName(editText[1], "sharedElement3");

        // The launching intent may carry "countryCallingCode" and "phoneNumber" extras, which
        // prefill the two fields below; without a calling code the device's one is shown.
        Intent intent = getIntent();

        editText[0].setHint("+XXX");
        editText[1].setHint(resources.getString(R.string.phone_number_hint));
        // A missing extra yields null, which TextView shows as empty text, so the length check
        // then falls back to Global.getCountryCode with "+1" passed as the default.
        editText[0].setText(intent.getStringExtra("countryCallingCode"));
        if (editText[0].getText().length() == 0)
            editText[0].setText(Global.getCountryCode(this, "+1"));
        editText[1].setText(intent.getStringExtra("phoneNumber"));
        // Focus starts on the number field, not on the code field that was just prefilled.
        editText[1].requestFocus();

        textViewForgotPasswordText.setText(resources.getString(R.string.password_forgot_text));
        // The button label is upper-cased using the default locale.
        buttonResetPassword.setText(resources.getString(R.string.password_reset).toUpperCase());

        // The editor action listener receives the reset button, and the click listener receives
        // both fields and resources, so each can work with those views directly.
        toolbar.setNavigationOnClickListener(new PasswordForgotCloseListener(this));
        editText[1].setOnEditorActionListener(new ForgotEditorActionListener(this, buttonResetPassword));
        buttonResetPassword.setOnClickListener(new SendSmsClickListener(this, editText, resources));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
