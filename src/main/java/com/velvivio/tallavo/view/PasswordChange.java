/*
 * Builds the change-password form in code: a toolbar with a custom title, then a new password
 * field, a confirmation field and a submit button stacked in a centred column.
 * Global.shouldIgnoreForGoHomePage is set as soon as the screen is created. The toolbar close, the
 * keyboard Done action and the button click go to listener objects, and the click listener
 * receives both fields.
 */
package com.velvivio.tallavo.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.drawer.PasswordFieldFocusListener;
import app.drawer.PasswordChangeCloseListener;
import app.drawer.ButtonEnterListener;
import app.drawer.PasswordChangeClickListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.memory.DataHold;

import java.util.Objects;

public class PasswordChange extends CustomActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set before any layout work and is not reset in this class.
        Global.shouldIgnoreForGoHomePage = true;
        Global.requestOrientation(this);
        this.setContentView(R.layout.layout_relative);
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        Resources res = this.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean textSizeOK = DisplayUtils.isFillScreen(dm, 480);
        int layoutWidth;
        EditText[] passwords = new EditText[2];
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar supportActionBar = this.getSupportActionBar();
        // setSupportActionBar must have run first. requireNonNull makes a missing action bar fail
        // here instead of inside setCustomToolbarTitle.
        Objects.requireNonNull(supportActionBar);
        Global.setCustomToolbarTitle(supportActionBar, res.getString(R.string.password_change), toolbar);
        int statusBarHeight = DataHold.getInstance().getStatusBarHeight();
        int viewHeight = dm.heightPixels - statusBarHeight;
        // This uses the same width rule as the login form: 80% of the screen width, clamped to the
        // dip280 to dip480 dimensions.
        layoutWidth = (int) (dm.widthPixels * 0.8f);
        if (layoutWidth > res.getDimensionPixelSize(R.dimen.dip480)) {
            layoutWidth = res.getDimensionPixelSize(R.dimen.dip480);
        } else if (layoutWidth < res.getDimensionPixelSize(R.dimen.dip280)) {
            layoutWidth = res.getDimensionPixelSize(R.dimen.dip280);
        }
        int toolbarHeight = res.getDimensionPixelSize(R.dimen.toolbarHeight);
        for (int i = 0; i < 2; i++) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(layoutWidth, toolbarHeight);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (i == 0) {
                param.addRule(RelativeLayout.BELOW, toolbar.getId());
                // Only the first field gets a top margin, from DisplayUtils.getRatioGoldenReverse
                // of the usable height minus four toolbar heights. The confirm field and the
                // button then stack directly beneath it.
                param.topMargin = (int) DisplayUtils.getRatioGoldenReverse(viewHeight - res.getDimensionPixelSize(R.dimen.toolbarHeight) * 4);
            } else {
                // Each field's id is generated in its own pass, before the next field's BELOW rule
                // reads it.
                param.addRule(RelativeLayout.BELOW, passwords[i-1].getId());
            }
            passwords[i] = new EditText(this);
            passwords[i].setId(View.generateViewId());
            passwords[i].getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            passwords[i].setLayoutParams(param);
            passwords[i].setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
            passwords[i].setTextSize(Utils.getTextSize(16f, textSizeOK));
            passwords[i].setSingleLine(true);
            // Both fields mask their input as passwords and have no length filter.
            passwords[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (i == 1) {
                // The Done action on the confirm field's keyboard goes to ButtonEnterListener,
                // together with the submit button.
                passwords[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            relativeLayout.addView(passwords[i]);
            // Each focus listener gets its own index and the two-field array.
            passwords[i].setOnFocusChangeListener(new PasswordFieldFocusListener(this, i, passwords));
        }
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(layoutWidth, toolbarHeight);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, passwords[1].getId());
        Button button = new Button(this);
        button.setId(View.generateViewId());
        button.setBackground(Global.getTouchBackground(this, dm));
        button.setLayoutParams(param);
        button.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18f, textSizeOK));
        relativeLayout.addView(button);
        // The submit button is given the shared element transition name "sharedElement".
        ViewCompat.setTransitionName(button, "sharedElement");
        passwords[0].setHint(res.getString(R.string.password_hint));
        passwords[1].setHint(res.getString(R.string.password_confirm_hint));
        button.setText(res.getString(R.string.password_change).toUpperCase());
        toolbar.setNavigationOnClickListener(new PasswordChangeCloseListener(this));
        passwords[1].setOnEditorActionListener(new ButtonEnterListener(this, button));
        // The click listener receives both password fields and the resources.
        button.setOnClickListener(new PasswordChangeClickListener(this, passwords, res));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
