/*
 * Builds a screen for choosing how much of a pill is taken per dose: an HTML prompt tinted with
 * the theme colour, a non-typable field showing the amount, a button and a hand image. An options
 * picker of amounts from 0.5 to 10.5 is built and shown as soon as the screen is created. Its
 * select and change listeners write the chosen amount into the field, and tapping the field calls
 * ShowDoseDialogClickListener. Edit mode preloads the stored amount; an empty stored amount
 * defaults to 1.0. When a screen started from here returns RESULT_OK, this one passes the result
 * on and finishes as well.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.layout.UiHelpers;
import app.tallavo.listeners.schedule.DismissDoseDialogRunnable;
import app.tallavo.listeners.schedule.DoseImageResizer;
import app.tallavo.listeners.schedule.DoseOptionChangeListener;
import app.tallavo.listeners.schedule.DoseOptionSelectListener;
import app.tallavo.listeners.schedule.FinishDoseClickListener;
import app.tallavo.listeners.schedule.SaveDoseClickListener;
import app.tallavo.listeners.schedule.ShowDoseDialogClickListener;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the per-dose amount step; the picker and its options are public, so the listeners
 * that receive this activity can reach them.
 */
public class SchedulePillDose extends CustomActivity {

    /**
     * Built and shown in onCreate; null until then.
     */
    public OptionsPickerView picker;

    // dose options shown in the picker
    public ArrayList<String> doseOptions = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative_scroll_relative);
        ScrollView scrollView = findViewById(R.id.relative_scroll_view);
        RelativeLayout relativeLayout = findViewById(R.id.relative_scroll_relative_layout);
        Resources resources = getResources();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean isFillScreen = DisplayUtils.isFillScreen(dm, 480);
        boolean isAddSchedule = getIntent().getBooleanExtra("isAddSchedule", false) || getIntent().getBooleanExtra("isAddPill", false);
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(this, dm);
        Drawable transparent = ContextCompat.getDrawable(this, R.color.Transparent);
        Toolbar toolbar = Global.getToolbar(this, transparent, true);
        RelativeLayout relativeLayout2 = findViewById(R.id.relative_layout);
        relativeLayout2.addView(toolbar);
        setSupportActionBar(toolbar);
        int dip16 = resources.getDimensionPixelSize(R.dimen.dip16);
        // Same clamp as the bottle screen: 80% of the screen width, kept between dip280 and
        // dip480.
        int width = (int) (0.8f * dm.widthPixels);
        if (width > resources.getDimensionPixelSize(R.dimen.dip480)) {
            width = resources.getDimensionPixelSize(R.dimen.dip480);
        } else if (width < resources.getDimensionPixelSize(R.dimen.dip280)) {
            width = resources.getDimensionPixelSize(R.dimen.dip280);
        }
        // text view for pill dose prompt
        RelativeLayout.LayoutParams param = UiHelpers.createRelativeLayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        param.topMargin = dip16;
        TextView textView = new TextView(this);
        textView.setId(View.generateViewId());
        textView.setLayoutParams(param);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        textView.setTextSize(Utils.getTextSize(24, isFillScreen));
        relativeLayout.addView(textView);
        // edit text with the dose value
        int height = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        // No top margin here or on the button, so the field sits right under the prompt and the
        // button right under the field.
        param = UiHelpers.createRelativeLayoutParams(width, height, RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, textView.getId());
        EditText editText = new EditText(this);
        editText.setId(View.generateViewId());
        editText.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        editText.setLayoutParams(param);
        editText.setGravity(Gravity.CENTER);
        editText.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        editText.setTextSize(Utils.getTextSize(18, isFillScreen));
        editText.setSingleLine(true);
        // Not focusable, so no keyboard opens. The value is set only by code and by the picker
        // listeners, and a tap is handled by the click listener set near the end.
        editText.setFocusable(false);
        relativeLayout.addView(editText);
        // button
        param = new RelativeLayout.LayoutParams(width, height);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, editText.getId());
        Button button = new Button(this);
        button.setId(View.generateViewId());
        button.setBackground(Global.getTouchBackground(this, dm));
        button.setLayoutParams(param);
        button.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18, isFillScreen));
        relativeLayout.addView(button);
        // pill dose icon
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.hand);
        // The image box is square, width by width, and DoseImageResizer receives it after layout.
        param = UiHelpers.createRelativeLayoutParams(width, width, RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, button.getId());
        param.topMargin = dip16;
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(param);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeLayout.addView(imageView);
        // relative layout listener (image size monitor)
        DoseImageResizer onGlobalLayoutListener = new DoseImageResizer(this, relativeLayout, drawable, imageView, dm, toolbar);
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        // set transition name
        ViewCompat.setTransitionName(toolbar, "toolbar");
        ViewCompat.setTransitionName(button, "sharedElement");
        // parsing the string to json object
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        JSONObject schedule = Utils.newJSONObject(getIntent().getStringExtra("schedule"));
        // pills array
        JSONArray pillArray = storageInteractor.makeSchedulePills(schedule);
        // pill
        JSONObject pill = storageInteractor.makeSchedulePillByUuid(pillArray, getIntent().getStringExtra("pill_id"));
        // update text for pill dose
        editText.setHint(resources.getString(R.string.schedule_pill_dose_hint));
        // The theme colour's ARGB int becomes hex and substring(2) drops the alpha byte, e.g.
        // 0xFF2196F3 gives "ff2196f3", then "#2196f3" for the HTML string. This needs eight hex
        // digits, so the alpha must be at least 0x10. API 24 and up take the mode flag; older
        // releases use the one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(resources.getString(R.string.schedule_pill_dose_text, UiHelpers.newBuilderWith("#").append(Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2)).toString()), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(resources.getString(R.string.schedule_pill_dose_text, UiHelpers.newBuilderWith("#").append(Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2)).toString())));
        }
        if (!isAddSchedule) {
            // Edit mode expects the stored amount to parse as a number. It is shown with one
            // decimal and a decimal point, as the picker's options, with the cursor after it.
            double amount = Double.parseDouble(storageInteractor.optAmount(pill));
            editText.setText(String.format(Locale.US, "%.1f", amount));
            editText.setSelection(editText.getText().length());
        }
        // Add mode continues with "next", while edit mode confirms with "ok".
        button.setText(resources.getString(isAddSchedule ? R.string.common_next : R.string.common_ok));
        imageView.setImageDrawable(drawable);
        toolbar.setNavigationOnClickListener(new FinishDoseClickListener(SchedulePillDose.this));
        // dose options from 0.5 to 10.5 in steps of 0.5
        for (double dose = 0.5; dose <= 10.5; dose += 0.5) {
            // 0.5 is exact in binary, so the loop reaches 10.5 exactly and yields 21 entries;
            // index i holds (i + 1) * 0.5, written with a decimal point under Locale.US.
            doseOptions.add(String.format(Locale.US, "%.1f", dose));
        }
        // Both the final selection and live scrolling are sent to listeners that hold the field.
        OptionsPickerBuilder pickerBuilder = new OptionsPickerBuilder(this, new DoseOptionSelectListener(SchedulePillDose.this, editText));
        pickerBuilder.setOptionsSelectChangeListener(new DoseOptionChangeListener(SchedulePillDose.this, editText));
        // The title background is fully transparent. The single-space submit and cancel
        // texts leave those buttons with no visible label.
        pickerBuilder.setTitleBgColor(Color.TRANSPARENT);
        pickerBuilder.setSubmitText(" ");
        pickerBuilder.setCancelText(" ");
        // The area outside the picker is tinted with app_color_transparent.
        pickerBuilder.setOutSideColor(ContextCompat.getColor(this, R.color.app_color_transparent));
        // The picker is filled and shown straight away, then its container is raised by the
        // navigation bar height so it stays above that bar.
        picker = pickerBuilder.build();
        picker.setPicker(doseOptions);
        picker.show();
        if (picker != null) {
            ((FrameLayout.LayoutParams) picker.getDialogContainerLayout().getLayoutParams()).bottomMargin = Global.getNavigationBarHeight(this);
        }
        // With no stored amount the field shows "1.0" and option index 1, which holds "1.0".
        // DismissDoseDialogRunnable is posted to the main thread to run 1000 ms later.
        if (storageInteractor.optAmount(pill).length() == 0) {
            editText.setText("1.0");
            picker.setSelectOptions(1);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new DismissDoseDialogRunnable(SchedulePillDose.this), 1000);
        } else {
            // option index of the stored amount
            double i = ((Double.parseDouble(storageInteractor.optAmount(pill)) / 0.5) - 1.);
            picker.setSelectOptions((int) i);
        }
        // Tapping the non-focusable field goes to ShowDoseDialogClickListener.
        editText.setOnClickListener(new ShowDoseDialogClickListener(SchedulePillDose.this));
        // The save listener gets the field, the add flag, the toolbar, the pill and the schedule
        // it belongs to.
        button.setOnClickListener(new SaveDoseClickListener(SchedulePillDose.this, editText, resources, isAddSchedule, toolbar, storageInteractor, pill, schedule));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
