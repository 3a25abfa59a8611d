/*
 * Builds the sign-up screen in code inside the RelativeLayout from layout_relative. It creates a
 * transparent toolbar, a row with a country calling code field beside a phone number field, three
 * full-width fields for name, password and password confirmation, a sign-up button, and a note
 * under the button. Each view is placed with a BELOW rule on the generated id of the view above
 * it, so views must be created in top-to-bottom order. All widths come from one screen-derived
 * width clamped between two dimensions. The five fields share one array that goes to the focus,
 * test-data and submit listeners from app.drawer, and the public signUpButton field is also
 * restyled by onBackPressed.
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.drawer.SignUpFieldFocusListener;
import app.drawer.SignUpLayoutListener;
import app.drawer.SignUpBackListener;
import app.drawer.SignUpSubmitListener;
import app.drawer.SignUpEditorActionListener;
import app.drawer.FillTestDataLongClickListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;

import java.util.Objects;

/**
 * <b>SignUp</b> is a subclass of {@link CustomActivity} implementing
 * the app's sign up activity. Here the user is able to enter sign up details and user will be navigated to
 * {@link Verification}.
 *
 * @see Verification
 */
public class SignUp extends CustomActivity {

    /**
     * Assigned in onCreate; onBackPressed dereferences it, so it is only usable once onCreate has
     * run. It is public, so listeners that receive this activity can reach it.
     */
    public Button signUpButton;

    /**
     * Called when back button is pressed
     */
    @Override
    public void onBackPressed() {
        // Runs the default back handling first. It then gives the button the theme's borderless
        // selectable background, with the rectangle selector drawable passed as the fallback
        // resource, and the touch color state list.
        super.onBackPressed();
        signUpButton.setBackground(ContextCompat.getDrawable(SignUp.this, Utils.getAttributeResource(SignUp.this, android.R.attr.selectableItemBackgroundBorderless, R.drawable.selector_background_btn_rect_none_light_corners3)));
        // Set custom ColorStateList (normal and selected states).
        signUpButton.setTextColor(Global.getTouchColorStateList(SignUp.this));
    }

    /**
     * {@inheritDoc}
     * Here widgets are assigned to {@link #signUpButton} and {@link TextView} for the Edits
     * hints and texts. {@link RelativeLayout} is used to layout the UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Sets a static flag held in Global before the rest of the setup; Verification sets the
        // same flag in its own onCreate.
        Global.shouldIgnoreForGoHomePage = true;

        Global.requestOrientation(this);

        setContentView(R.layout.layout_relative);
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);

        Resources resources = getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Fills displayMetrics with the default display's size; widthPixels drives the clamped
        // width and the row's start margin below.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);

        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), resources.getString(R.string.sign_up), toolbar);

        // Takes 80% of the screen width, then clamps it to the pixel sizes of dip480 and dip280.
        // For example, 1080 px gives 864, which is kept when it lies between those bounds.
        int pixelWidth = (int) (displayMetrics.widthPixels * 0.8F);
        if (pixelWidth > resources.getDimensionPixelSize(R.dimen.dip480))
            pixelWidth = resources.getDimensionPixelSize(R.dimen.dip480);
        else if (pixelWidth < resources.getDimensionPixelSize(R.dimen.dip280))
            pixelWidth = resources.getDimensionPixelSize(R.dimen.dip280);

        int toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        // Fields: country calling code, phone number, name, password, password confirmation.
        EditText[] editText = new EditText[5];
        // Indices 0 and 1 form one row under the toolbar. Indices 2 to 4 take the else branch, and
        // each is centered under the field before it, so the chain is: row, then 2 below 1, 3
        // below 2, 4 below 3.
        for (int index = 0; index < 5; index++) {


            RelativeLayout.LayoutParams layoutParams;
            if (index == 0) {
                // The code field is 80% of the row height, and the 10% top margin set below
                // centers it against the number field. For example, toolbarHeight 168 gives a
                // height of 134 and a margin of 16.
                layoutParams = new RelativeLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.toolbarHeight), (int) (toolbarHeight * 0.8F));
                layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
            } else if (index == 1) {
                layoutParams = new RelativeLayout.LayoutParams(pixelWidth - resources.getDimensionPixelSize(R.dimen.toolbarHeight), toolbarHeight);
                // END_OF needs editText[0]'s id, so the code field must have been created and
                // given an id in the previous iteration.
                layoutParams.addRule(RelativeLayout.END_OF, editText[index - 1].getId());
                layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
            } else {
                layoutParams = new RelativeLayout.LayoutParams(pixelWidth, toolbarHeight);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.BELOW, editText[index - 1].getId());
            }

            if (index == 0) {
                // Half of the leftover width goes before the code field, centering the two-field
                // row: (1080 - 864) >> 1 = 108 px. The code width toolbarHeight plus the number
                // width pixelWidth - toolbarHeight add up to pixelWidth.
                layoutParams.setMarginStart((displayMetrics.widthPixels - pixelWidth) >> 1);
                layoutParams.topMargin = (int) (toolbarHeight * 0.1F);
            } else if (index == 1)
                layoutParams.setMarginEnd(layoutParams.getMarginStart());

            editText[index] = new EditText(this);
            editText[index].setId(View.generateViewId());
            // Only the code field gets the calling-code background; every other field keeps the
            // default EditText background, tinted gray with SRC_IN, which recolors it but keeps
            // its shape.
            if (index == 0)
                editText[index].setBackground(Global.getBackgroundForPhoneCountryCallingCodes(displayMetrics, ContextCompat.getColor(this, R.color.ThemeColor)));
            else
                editText[index].getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

            editText[index].setLayoutParams(layoutParams);
            if (index == 0) {
                editText[index].setGravity(Gravity.CENTER);
                editText[index].setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
            } else {
                editText[index].setGravity(Gravity.CENTER_VERTICAL);
                editText[index].setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
            }
            // The code, number and name fields use size 18; the two password fields, indices 3 and
            // 4, use 16.
            if (index < 3)
                editText[index].setTextSize(Utils.getTextSize(18f, isFillScreen));
            else
                editText[index].setTextSize(Utils.getTextSize(16f, isFillScreen));

            editText[index].setSingleLine(true);
            // Lengths are capped at 8 for the code, 16 for the number and 30 for the name; both
            // password fields fall to the final else and get 56.
            if (index == 0)
                editText[index].setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            else if (index == 1)
                editText[index].setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            else if (index == 2)
                editText[index].setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            else
                editText[index].setFilters(new InputFilter[]{new InputFilter.LengthFilter(56)});
            // Indices 0 and 1 get the phone keypad, index 2 capitalizes each word of a person's
            // name, and indices 3 and 4 use the password variation, which masks the typed
            // characters.
            if (index < 2)
                editText[index].setInputType(InputType.TYPE_CLASS_PHONE);
            else if (index == 2)
                editText[index].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            else
                editText[index].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // Only the confirmation field shows Done; its editor action listener is attached near
            // the end of onCreate, while the other fields keep the keyboard's default action.
            if (index == 4) {
                editText[index].setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            relativeLayout.addView(editText[index]);
            // At early indices the later slots are still null, but the listener holds the array
            // reference, so it sees every field once the loop has filled them.
            editText[index].setOnFocusChangeListener(new SignUpFieldFocusListener(this, index, editText));
        }

        // Set after the loop because the target ids only exist once every field has been created.
        // Only the first two hops are explicit; moving down from the name field onward uses
        // Android's default focus search.
        editText[0].setNextFocusDownId(editText[1].getId());
        editText[1].setNextFocusDownId(editText[2].getId());

        // The button spans the full field width, centered under the confirmation field, which is
        // the last one in the BELOW chain.
        RelativeLayout.LayoutParams signUpButtonLayoutParams = new RelativeLayout.LayoutParams(pixelWidth, toolbarHeight);
        signUpButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        signUpButtonLayoutParams.addRule(RelativeLayout.BELOW, editText[4].getId());
        signUpButton = new Button(this);
        signUpButton.setId(View.generateViewId());
        signUpButton.setBackground(Global.getTouchBackground(this, displayMetrics));
        signUpButton.setLayoutParams(signUpButtonLayoutParams);
        signUpButton.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        signUpButton.setTextSize(Utils.getTextSize(18f, isFillScreen));

        relativeLayout.addView(signUpButton);

        // The note sits dip16 below the button. It gets no generated id because no rule anchors on
        // it.
        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(pixelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewLayoutParams.addRule(RelativeLayout.BELOW, signUpButton.getId());
        textViewLayoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.dip16);
        TextView textViewVerifyText = new TextView(this);
        textViewVerifyText.setLayoutParams(textViewLayoutParams);
        textViewVerifyText.setTextColor(ContextCompat.getColor(this, R.color.TextHint));
        textViewVerifyText.setTextSize(Utils.getTextSize(16f, isFillScreen));
        relativeLayout.addView(textViewVerifyText);

        // Registered after every view is in the hierarchy; on each global layout pass the listener
        // has access to the layout, all five fields, resources and the note.
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new SignUpLayoutListener(this, relativeLayout, editText, resources, textViewVerifyText));

        // Transition name used to pair this button with a same-named view in another activity
        // during a shared-element transition.
        ViewCompat.setTransitionName(signUpButton, "buttonSignUp");

        editText[0].setHint("+XXX");
        editText[1].setHint(resources.getString(R.string.phone_number_hint));
        editText[2].setHint(resources.getString(R.string.name_hint));
        editText[3].setHint(resources.getString(R.string.password_hint));
        editText[4].setHint(resources.getString(R.string.password_confirm_hint));

        // The device country code is set first, with "+1" passed as the default. It is replaced
        // only when the intent carries a countryCallingCode extra; the phone number field is
        // likewise overwritten only when its extra is present.
        editText[0].setText(Global.getCountryCode(this, "+1"));
        // Focus starts on the phone number field rather than on the prefilled code field.
        editText[1].requestFocus();
        if (getIntent().hasExtra("countryCallingCode"))
            editText[0].setText(getIntent().getStringExtra("countryCallingCode"));
        if (getIntent().hasExtra("phoneNumber"))
            editText[1].setText(getIntent().getStringExtra("phoneNumber"));

        signUpButton.setText(resources.getString(R.string.sign_up).toUpperCase());
        textViewVerifyText.setText(resources.getString(R.string.sign_up_verify_text));

        toolbar.setNavigationOnClickListener(new SignUpBackListener(this));
        editText[4].setOnEditorActionListener(new SignUpEditorActionListener(this));
        // The long-click listener is attached only when the Remote Config boolean
        // enable_mute_sms_signup is true. Remote Config reads a key with no value as false, so in
        // that case the button has no long-click listener at all.
        if (FirebaseRemoteConfig.getInstance().getBoolean("enable_mute_sms_signup"))
            signUpButton.setOnLongClickListener(new FillTestDataLongClickListener(this, editText));
        // The click listener receives all five fields and resources, so it can read every entry
        // when the button is tapped.
        signUpButton.setOnClickListener(new SignUpSubmitListener(this, editText, resources));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
