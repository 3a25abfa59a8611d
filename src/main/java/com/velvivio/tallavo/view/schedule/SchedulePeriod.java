/*
 * Builds the screen for choosing which days a schedule repeats. It shows a heading, a two-way
 * radio row for every day or some days, seven weekday check boxes and a confirm button, all placed
 * in code in a scrolling relative layout under a toolbar. The intent supplies "isAddSchedule", a
 * "schedule" JSON string and a comma-separated weekday list named "weekdayUnionFormDeviceId". When
 * editing, the schedule's weekdays are moved from GMT into the local time zone through
 * ScheduleService. applyWeekdaySelection then disables the listed days and enables and ticks the
 * schedule's own days, and the "every day" option is turned off when the two sets differ.
 * Listeners handle selection and saving, and a RESULT_OK from a child activity is passed back
 * before the screen closes with its transition.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import app.tallavo.listeners.schedule.FinishOnClickListener;
import app.tallavo.listeners.schedule.PeriodCheckListener;
import app.tallavo.listeners.schedule.PeriodSelectionListener;
import app.tallavo.listeners.schedule.SaveScheduleClickListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONObject;

public class SchedulePeriod extends CustomActivity {
    public static final int UNSET_FLAG = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(SchedulePeriod.this);
        setContentView(R.layout.layout_relative_scroll_relative);
        /*Layout*/
        ScrollView relativeScrollView = findViewById(R.id.relative_scroll_view);
        RelativeLayout relativeScrollLayout = findViewById(R.id.relative_scroll_relative_layout);
        Resources resource = getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boolean isFillsScreen = DisplayUtils.isFillScreen(displayMetrics, 480);
        int margin, width;
        // Index 0 is "every day" and index 1 is "some days". The check boxes run Monday to Sunday,
        // which matches the labels set below and the digit mapping in applyWeekdaySelection.
        RadioButton[] radioButton = new RadioButton[2];
        CheckBox[] checkBox = new CheckBox[7];
        /*Parameter*/
        boolean isAddSchedule = getIntent().getBooleanExtra("isAddSchedule", false);
        /*Setting*/
        ((RelativeLayout.LayoutParams) relativeScrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams) relativeScrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(SchedulePeriod.this, displayMetrics);
        Toolbar toolbar = Global.getToolbar(SchedulePeriod.this, ContextCompat.getDrawable(SchedulePeriod.this, R.color.Transparent), true);
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        /*Layout*/
        margin = resource.getDimensionPixelSize(R.dimen.dip16);
        width = (int) (displayMetrics.widthPixels * 0.8F);
        // The column width is 80% of the screen width, clamped between the dip280 and dip480
        // dimensions. For example, 1080 px gives 864 px if that value lies between the two bounds.
        width = width > resource.getDimensionPixelSize(R.dimen.dip480) ? resource.getDimensionPixelSize(R.dimen.dip480) : width < resource.getDimensionPixelSize(R.dimen.dip280) ? resource.getDimensionPixelSize(R.dimen.dip280) : width;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Every vertical gap on this screen uses half the margin; for example, a margin of 32 px
        // gives gaps of 16 px.
        int halfSpacing = margin >> 1;
        layoutParams.topMargin = halfSpacing;
        TextView textView = new TextView(SchedulePeriod.this);
        textView.setId(View.generateViewId());
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(SchedulePeriod.this, R.color.TextColor));
        textView.setTextSize(Utils.getTextSize(24.0F, isFillsScreen));
        relativeScrollLayout.addView(textView);

        int rowHeight = resource.getDimensionPixelSize(R.dimen.dip48);
        layoutParams = new RelativeLayout.LayoutParams(width, rowHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, textView.getId());
        layoutParams.topMargin = halfSpacing;
        RadioGroup radioGroup = new RadioGroup(SchedulePeriod.this);
        radioGroup.setId(View.generateViewId());
        // A horizontal RadioGroup lays the buttons out side by side and lets only one of them be
        // checked at a time.
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        radioGroup.setLayoutParams(layoutParams);
        relativeScrollLayout.addView(radioGroup);
        /*Radio*/
        for (int k = 0; k < radioButton.length; k++) {
            radioButton[k] = new RadioButton(SchedulePeriod.this);
            radioButton[k].setId(View.generateViewId());
            // The radio circle is replaced by a transparent drawable, so the selected state shows
            // only through the left or right background selector.
            radioButton[k].setButtonDrawable(android.R.color.transparent);
            // With two buttons only the left and right shapes are used; the middle shape applies
            // only if the array has more than two entries.
            if (k == 0)
                radioButton[k].setBackground(ContextCompat.getDrawable(SchedulePeriod.this, R.drawable.selector_background_btn_toggle_left));
            else if (k == radioButton.length - 1)
                radioButton[k].setBackground(ContextCompat.getDrawable(SchedulePeriod.this, R.drawable.selector_background_btn_toggle_right));
            else
                radioButton[k].setBackground(ContextCompat.getDrawable(SchedulePeriod.this, R.drawable.selector_background_btn_toggle_middle));
            // Integer division splits the width evenly; with width = 865 each button is 432 px and the
            // row is 1 px short.
            radioButton[k].setLayoutParams(new LinearLayout.LayoutParams(width / radioButton.length, rowHeight));
            radioButton[k].setGravity(Gravity.CENTER);
            radioButton[k].setTextColor(Global.getTouchColorStateList(SchedulePeriod.this, new int[]{R.color.TextColorAlpha33, R.color.ColorControlNormal, R.color.ColorControlNormal, R.color.ThemeColor}));
            radioButton[k].setTextSize(Utils.getTextSize(16.0F, isFillsScreen));
            // Long labels wrap to a second line and are then cut with an ellipsis, because the row
            // height is fixed at rowHeight.
            radioButton[k].setMaxLines(2);
            radioButton[k].setEllipsize(TextUtils.TruncateAt.END);
            radioGroup.addView(radioButton[k]);
        }
        /*CheckBox*/
        for (int k = 0; k < checkBox.length; k++) {
            // The drawable is fetched inside the loop, so each box gets its own drawable object
            // with its own bounds.
            Drawable drawable = ContextCompat.getDrawable(SchedulePeriod.this, R.drawable.selector_background_checkbox);
            // setCompoundDrawablesRelative uses the drawable's current bounds, so they must be set
            // first; a rowHeight of 96 and margin of 32 give a 64 px square.
            drawable.setBounds(0, 0, rowHeight - margin, rowHeight - margin);
            DrawableCompat.setTintList(drawable, Global.getTouchColorStateList(SchedulePeriod.this, new int[]{R.color.TextColorAlpha33, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor}));
            RelativeLayout.LayoutParams checkBoxLayoutParams = new RelativeLayout.LayoutParams(width, rowHeight);
            // The first box hangs under the radio row and each later box under the one before it.
            // This works because checkBox[k - 1] received its id on the previous pass.
            if (k == 0) {
                checkBoxLayoutParams.addRule(RelativeLayout.BELOW, radioGroup.getId());
                checkBoxLayoutParams.topMargin = halfSpacing;
            } else
                checkBoxLayoutParams.addRule(RelativeLayout.BELOW, checkBox[k - 1].getId());
            // Shift binds looser than minus, so this is (widthPixels - width) / 2, e.g. (1080 - 864)
            // >> 1 = 108. It centers the box only while the parent spans the full display width.
            checkBoxLayoutParams.setMarginStart(displayMetrics.widthPixels - width >> 1);
            checkBox[k] = new CheckBox(SchedulePeriod.this);
            checkBox[k].setId(View.generateViewId());
            checkBox[k].setButtonDrawable(android.R.color.transparent);
            checkBox[k].setCompoundDrawablesRelative(null, null, drawable, null);
            // Only index 0 and index 6 pass true, so the background helper can tell the top and
            // bottom boxes from the middle ones.
            checkBox[k].setBackground(Global.getStrokeStyleBackground(SchedulePeriod.this, displayMetrics, k == 0, k == checkBox.length - 1));
            checkBox[k].setLayoutParams(checkBoxLayoutParams);
            // The horizontal padding puts the label and the right-hand tick drawable margin pixels
            // in from the box edges.
            checkBox[k].setPadding(margin, 0, margin, 0);
            checkBox[k].setGravity(Gravity.CENTER_VERTICAL);
            checkBox[k].setTextColor(Global.getTouchColorStateList(SchedulePeriod.this, new int[]{R.color.TextColorAlpha33, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor}));
            checkBox[k].setTextSize(Utils.getTextSize(16.0F, isFillsScreen));
            checkBox[k].setSingleLine(true);
            checkBox[k].setEllipsize(TextUtils.TruncateAt.END);
            relativeScrollLayout.addView(checkBox[k]);
        }
        int buttonHeight = resource.getDimensionPixelSize(R.dimen.toolbarHeight);
        layoutParams = new RelativeLayout.LayoutParams(width, buttonHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The button is chained under the last check box, which closes the vertical chain that
        // starts at the heading.
        layoutParams.addRule(RelativeLayout.BELOW, checkBox[checkBox.length - 1].getId());
        layoutParams.topMargin = halfSpacing;
        layoutParams.bottomMargin = halfSpacing;
        Button startButton = new Button(SchedulePeriod.this);
        startButton.setBackground(Global.getTouchBackground(SchedulePeriod.this, displayMetrics));
        startButton.setLayoutParams(layoutParams);
        startButton.setTextColor(ContextCompat.getColor(SchedulePeriod.this, R.color.ColorControlNormal));
        startButton.setTextSize(Utils.getTextSize(18.0F, isFillsScreen));
        relativeScrollLayout.addView(startButton);
        // The name "toolbar" marks the toolbar as a shared element, and finishAfterTransition in
        // onActivityResult uses it when the screen closes.
        ViewCompat.setTransitionName(toolbar, "toolbar");
        /*Parameter*/
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        // The schedule JSON is read once and shared with the radio and save listeners, so they all
        // see the same object.
        JSONObject jsonObjectSchedule = Utils.newJSONObject(getIntent().getStringExtra("schedule"));
        // In add mode this stays empty, so no day is ticked from the schedule and the union check
        // below always disables "every day" when a union is given.
        String weekday = "";
        /*Edit: weekdays shifted from GMT into the local time zone*/
        if (!isAddSchedule)
            weekday = ScheduleService.Companion.getWeekdayOffsetByTimeZone(ScheduleService.Companion.findTime(null, storageInteractor.optIntPeriod(jsonObjectSchedule), storageInteractor.optWeekday(jsonObjectSchedule), storageInteractor.optScheduleTime(jsonObjectSchedule), 0), TimeZone.getTimeZone("GMT+00:00"), TimeZone.getDefault(), storageInteractor.optWeekday(jsonObjectSchedule));
        // Days in this comma-separated list are disabled by applyWeekdaySelection unless the
        // schedule's own weekdays contain them.
        String intentWeekdayUnion = getIntent().getStringExtra("weekdayUnionFormDeviceId");
        /*Value*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            textView.setText(Html.fromHtml(resource.getString(R.string.schedule_period_text, new StringBuilder("#").append(Integer.toHexString(ContextCompat.getColor(SchedulePeriod.this, R.color.ThemeColor)).substring(2)).toString()), Html.FROM_HTML_MODE_LEGACY));
        else
            textView.setText(Html.fromHtml(resource.getString(R.string.schedule_period_text, new StringBuilder("#").append(Integer.toHexString(ContextCompat.getColor(SchedulePeriod.this, R.color.ThemeColor)).substring(2)).toString())));
        // The order of the labels must follow the index order the listeners use, because they get
        // the arrays and not the texts.
        radioButton[0].setText(resource.getString(R.string.schedule_period_everyday));
        radioButton[1].setText(resource.getString(R.string.schedule_period_some_days));
        checkBox[0].setText(resource.getString(R.string.common_week_1));
        checkBox[1].setText(resource.getString(R.string.common_week_2));
        checkBox[2].setText(resource.getString(R.string.common_week_3));
        checkBox[3].setText(resource.getString(R.string.common_week_4));
        checkBox[4].setText(resource.getString(R.string.common_week_5));
        checkBox[5].setText(resource.getString(R.string.common_week_6));
        checkBox[6].setText(resource.getString(R.string.common_week_7));
        // When adding, the button reads "next"; when editing, it reads "ok".
        startButton.setText(resource.getString(isAddSchedule ? R.string.common_next : R.string.common_ok));
        /*Click*/
        PeriodCheckListener periodCheckListener = new PeriodCheckListener(SchedulePeriod.this, radioGroup, checkBox, radioButton);
        toolbar.setNavigationOnClickListener(new FinishOnClickListener(SchedulePeriod.this));
        // The radio listener is attached before the initial check at the end of onCreate, so it
        // also runs for the first selection.
        radioGroup.setOnCheckedChangeListener(new PeriodSelectionListener(SchedulePeriod.this, radioGroup, radioButton, checkBox, intentWeekdayUnion, storageInteractor, jsonObjectSchedule, weekday));
        // The literal 7 matches checkBox.length.
        for (int k = 0; k < 7; k++)
            checkBox[k].setOnCheckedChangeListener(periodCheckListener);
        startButton.setOnClickListener(new SaveScheduleClickListener(SchedulePeriod.this, radioGroup, checkBox, radioButton, resource, isAddSchedule, storageInteractor, jsonObjectSchedule, toolbar));

        // When optIntPeriod returns 1, the stored weekdays are not restored and the check boxes
        // keep their defaults.
        if (storageInteractor.optIntPeriod(jsonObjectSchedule) != 1) {
            // "Every day" stays enabled only if the union is empty or matches the schedule's days.
            // Commas are dropped and the digits sorted before comparing, so "3,1" and "1,3" both
            // become "13" and match, while "1" against "1,3" does not.
            if (!TextUtils.isEmpty(intentWeekdayUnion)) {
                String sortedWeekdays, sortedUnion;
                if (TextUtils.isEmpty(weekday))
                    radioButton[0].setEnabled(false);
                else {
                    char[] scheduleWeekday = weekday.replace(",", "").toCharArray();
                    Arrays.sort(scheduleWeekday);
                    char[] scheduleWeekdayUnion = intentWeekdayUnion.replace(",", "").toCharArray();
                    Arrays.sort(scheduleWeekdayUnion);
                    sortedWeekdays = String.valueOf(scheduleWeekday);
                    sortedUnion = String.valueOf(scheduleWeekdayUnion);
                    if (!sortedWeekdays.equals(sortedUnion))
                        radioButton[0].setEnabled(false);
                }
            }
            // Ticking boxes here fires periodCheckListener, because it was attached to every box
            // above.
            applyWeekdaySelection(checkBox, weekday, intentWeekdayUnion);
        }

        // "Every day" is chosen unless the period is 2 or the union check has disabled it;
        // otherwise "some days" is checked.
        if (storageInteractor.optIntPeriod(jsonObjectSchedule) != 2 && radioButton[0].isEnabled())
            radioGroup.check(radioButton[0].getId());
        else
            radioGroup.check(radioButton[1].getId());
    }

    /* Weekday digits: '0' is Sunday (last box), '1'..'6' are Monday..Saturday */
    public final void applyWeekdaySelection(CheckBox[] checkBoxes, String selectedWeekdays, String disabledWeekdays) {
        char[] weekdays, tempWeekdays;
        // Disabled days are handled first, so a day that is in both lists ends up enabled and
        // ticked by the second pass.
        if (!TextUtils.isEmpty(disabledWeekdays)) {
            tempWeekdays = disabledWeekdays.replace(",", "").toCharArray();
            for (int k = 0; k < tempWeekdays.length; k++) {
                // Any character other than '0' to '6' is ignored. The method never enables or
                // unticks a box that neither list names.
                switch (tempWeekdays[k]) {
                    case '0':
                        checkBoxes[6].setEnabled(false);
                        break;
                    case '1':
                        checkBoxes[0].setEnabled(false);
                        break;
                    case '2':
                        checkBoxes[1].setEnabled(false);
                        break;
                    case '3':
                        checkBoxes[2].setEnabled(false);
                        break;
                    case '4':
                        checkBoxes[3].setEnabled(false);
                        break;
                    case '5':
                        checkBoxes[4].setEnabled(false);
                        break;
                    case '6':
                        checkBoxes[5].setEnabled(false);
                        break;
                }
            }
        }
        if (!TextUtils.isEmpty(selectedWeekdays)) {
            // For example, disabled "1,2" and selected "2" leave the Monday box disabled and the
            // Tuesday box enabled and ticked.
            weekdays = selectedWeekdays.replace(",", "").toCharArray();
            for (int k = 0; k < weekdays.length; k++) {
                switch (weekdays[k]) {
                    // '0' maps to the last box, index 6, while '1' to '6' map to indexes 0 to 5.
                    case '0':
                        checkBoxes[6].setEnabled(true);
                        checkBoxes[6].setChecked(true);
                        break;
                    case '1':
                        checkBoxes[0].setEnabled(true);
                        checkBoxes[0].setChecked(true);
                        break;
                    case '2':
                        checkBoxes[1].setEnabled(true);
                        checkBoxes[1].setChecked(true);
                        break;
                    case '3':
                        checkBoxes[2].setEnabled(true);
                        checkBoxes[2].setChecked(true);
                        break;
                    case '4':
                        checkBoxes[3].setEnabled(true);
                        checkBoxes[3].setChecked(true);
                        break;
                    case '5':
                        checkBoxes[4].setEnabled(true);
                        checkBoxes[4].setChecked(true);
                        break;
                    case '6':
                        checkBoxes[5].setEnabled(true);
                        checkBoxes[5].setChecked(true);
                        break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK forwards the child's reply. The screen then closes through
        // finishAfterTransition, which runs the exit transition where one is defined and otherwise
        // just finishes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            ActivityCompat.finishAfterTransition(SchedulePeriod.this);
        }
    }
}
