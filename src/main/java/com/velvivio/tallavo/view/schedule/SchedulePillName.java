/*
 * Lets the user enter or change a pill's name through an AutoCompleteTextView fed with drug
 * suggestions, a confirm button and an options picker built here. onCreate lays out the views in
 * code inside a scroll view and prefills the name from the pill that the "pill_id" extra selects
 * in the "schedule" extra. It then hands click, edit and picker events to listeners that receive
 * this activity. onStart empties pillNames and requests the user's pill stock through a handler
 * that also receives this activity. Add mode, set by "isAddSchedule" or "isAddPill", changes the
 * button label, and a child result carrying "isAddAnotherPill" clears the field for another entry.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.layout.UiHelpers;
import app.tallavo.listeners.schedule.ClearOrShowPickerClickListener;
import app.tallavo.listeners.schedule.CloseScheduleClickListener;
import app.tallavo.listeners.schedule.DrugItemClickListener;
import app.tallavo.listeners.schedule.DrugSuggestionAdapter;
import app.tallavo.listeners.schedule.ImeActionClickListener;
import app.tallavo.listeners.schedule.PillNameClickListener;
import app.tallavo.listeners.schedule.PillNameListHandler;
import app.tallavo.listeners.schedule.PillNamePickListener;
import app.tallavo.listeners.schedule.PillNameScrollListener;
import app.tallavo.listeners.schedule.SchedulePillNameDismissListener;
import app.tallavo.listeners.schedule.TopMarginLayoutListener;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulePillName extends CustomActivity {
    public JSONObject pendingPill = new JSONObject();

    /**
     * Built at the end of onCreate with option 0 selected and a dismiss listener that holds the
     * name field.
     */
    public OptionsPickerView pickerView;
    /**
     * Emptied on every onStart before the new stock request is sent.
     */
    public ArrayList<String> pillNames = new ArrayList<>();
    /**
     * findPillByName searches it in order, so the first matching entry wins.
     */
    public JSONArray pills = new JSONArray();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on resultCode, not requestCode, so a RESULT_OK from any child screen is
        // passed up unchanged; every other result code is ignored.
        switch (resultCode) {
            case RESULT_OK:
                setResult(RESULT_OK, data);

                // With "isAddAnotherPill" set, the screen stays open for another pill: the child's
                // extras merge into this intent and the name field is cleared. Any other RESULT_OK
                // closes the screen.
                if (data != null && data.getBooleanExtra("isAddAnotherPill", false)) {
                    // putExtras overwrites keys with the same name, so a "schedule" returned by
                    // the child replaces this screen's copy for the next entry.
                    getIntent().putExtras(data.getExtras());
                    ((AutoCompleteTextView) findViewById(R.id.anchorView)).setText(null);
                } else {
                    finish();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When adding a schedule, back calls finish directly instead of the default handling; the
        // result stays whatever was set earlier, RESULT_CANCELED if nothing was.
        if (getIntent().getBooleanExtra("isAddSchedule", false)) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.requestOrientation(this);

        setContentView(R.layout.layout_relative_scroll_relative);

        ScrollView scrollView = findViewById(R.id.relative_scroll_view);
        RelativeLayout scrollViewRelativeLayout = findViewById(R.id.relative_scroll_relative_layout);
        Resources resources = getResources();
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        boolean isFillingScreen = DisplayUtils.isFillScreen(metrics, 480);
        boolean isAddMode = getIntent().getBooleanExtra("isAddSchedule", false) ||
                getIntent().getBooleanExtra("isAddPill", false);

        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(this, metrics);

        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);

        ((RelativeLayout) findViewById(R.id.relative_layout)).addView(toolbar);
        setSupportActionBar(toolbar);
        // The inner layout's height is the screen height minus the toolbar height, for example
        // 1920 - 168 = 1752 px; this needs the toolbar's layout height to be a fixed pixel value.
        scrollViewRelativeLayout.getLayoutParams().height = metrics.heightPixels - toolbar.getLayoutParams().height;

        final int marginSide = resources.getDimensionPixelSize(R.dimen.dip16);
        // The width is 80% of the screen, clamped between the dip280 and dip480 dimensions. With
        // those at 840 and 1440 px, a 1080 px screen gives 864 px, which is kept, while a 900 px
        // screen gives 720 px, which is raised to 840.
        int width = (int) ((float) metrics.widthPixels * 0.8f);
        if (width > resources.getDimensionPixelSize(R.dimen.dip480)) {
            width = resources.getDimensionPixelSize(R.dimen.dip480);
        } else if (width < resources.getDimensionPixelSize(R.dimen.dip280)) {
            width = resources.getDimensionPixelSize(R.dimen.dip280);
        }

        RelativeLayout.LayoutParams params = UiHelpers.createRelativeLayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);

        params.topMargin = marginSide;

        TextView text = new TextView(this);

        text.setId(View.generateViewId());
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        text.setTextSize(Utils.getTextSize(24f, isFillingScreen));

        scrollViewRelativeLayout.addView(text);

        params = UiHelpers.createRelativeLayoutParams(width, resources.getDimensionPixelSize(R.dimen.toolbarHeight), RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, text.getId());

        AutoCompleteTextView editText = new AutoCompleteTextView(this);

        editText.setId(R.id.anchorView);
        // SRC_IN keeps the background drawable's shape and replaces its colour with gray.
        editText.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        editText.setLayoutParams(params);
        editText.setGravity(Gravity.CENTER);
        editText.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        editText.setTextSize(Utils.getTextSize(18f, isFillingScreen));
        editText.setSingleLine(true);
        // The field accepts at most 40 characters, counting both typed and pasted text.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // For AutoCompleteTextView
        editText.setDropDownAnchor(editText.getId());
        editText.setThreshold(2);

        scrollViewRelativeLayout.addView(editText);

        params = UiHelpers.createRelativeLayoutParams(width, resources.getDimensionPixelSize(R.dimen.toolbarHeight), RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, editText.getId());

        Button button = new Button(this);

        button.setBackground(Global.getTouchBackground(this, metrics));
        button.setLayoutParams(params);
        button.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18f, isFillingScreen));

        scrollViewRelativeLayout.addView(button);

        scrollViewRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new TopMarginLayoutListener(this, scrollViewRelativeLayout, resources, text));

        final StorageInteractor interactor = StorageInteractor.getInstance();
        // Suggestion rows use the platform two-line item layout, with text1 as the text view the
        // adapter fills.
        final DrugSuggestionAdapter spinnerArrayAdapter = new DrugSuggestionAdapter(this, this,
                android.R.layout.simple_list_item_2, android.R.id.text1, interactor);

        editText.setAdapter(spinnerArrayAdapter);
        ViewCompat.setTransitionName(toolbar, "toolbar");
        ViewCompat.setTransitionName(button, "sharedElement");

        JSONObject schedule = Utils.newJSONObject(getIntent().getStringExtra("schedule"));
        // The pill list is built from the schedule and then searched by the "pill_id" extra; the
        // found pill's name prefills the field.
        JSONObject pill = interactor.makeSchedulePillByUuid(interactor.makeSchedulePills(schedule),
                getIntent().getStringExtra("pill_id"));

        // Setup data for display
        editText.setHint(resources.getString(R.string.schedule_pill_name_hint));
        text.setText(resources.getString(R.string.schedule_pill_name_text));
        editText.setText(interactor.optName(pill));

        // Places the cursor after the prefilled name, so typing continues from the end.
        editText.setSelection(editText.getText().length());

        // Add mode reads "next" because more steps follow, while editing reads "ok".
        button.setText(resources.getString(isAddMode ? R.string.common_next : R.string.common_ok));

        toolbar.setNavigationOnClickListener(new CloseScheduleClickListener(this));
        editText.setOnItemClickListener(new DrugItemClickListener(this, editText, interactor));
        editText.setOnEditorActionListener(new ImeActionClickListener(this, button));
        editText.setOnClickListener(new ClearOrShowPickerClickListener(this, editText));
        button.setOnClickListener(new PillNameClickListener(this, editText, resources, isAddMode, toolbar, interactor, pill, schedule));

        //Create Default Optional Picker Popup
        OptionsPickerBuilder builder = new OptionsPickerBuilder(this,
                new PillNamePickListener(this, editText));

        builder.setOptionsSelectChangeListener(new PillNameScrollListener(this, editText, interactor));

        // No Title
        builder.setTitleBgColor(Color.TRANSPARENT).setSubmitText(" ").setCancelText(" ")
                .setOutSideColor(ContextCompat.getColor(this, R.color.app_color_transparent));

        //Create Actual Picker View
        pickerView = builder.build();

        // The picker opens with its first option selected.
        pickerView.setSelectOptions(0);

        SchedulePillNameDismissListener dismissListener = new SchedulePillNameDismissListener(this, editText);

        pickerView.setOnDismissListener(dismissListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the window token of the field found by its anchorView id to close the keyboard;
        // that id is assigned in onCreate.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((AutoCompleteTextView) findViewById(R.id.anchorView)).getWindowToken(), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Load the user's pill stock
        StorageInteractor interactor = StorageInteractor.getInstance();
        pillNames.clear();

        // The request runs on each onStart, not only once in onCreate, so the stock list is
        // fetched again whenever the screen becomes visible.
        ConnectEvent.getInstance().getAllPillStock(this, interactor.readLoginToken(),
                new Handler(new PillNameListHandler(this, interactor)));
    }

    @Override
    public void onStop() {
        super.onStop();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((AutoCompleteTextView) findViewById(R.id.anchorView)).getWindowToken(), 0);
    }

    
    /**
     * Drops the last three characters of pillName, so a 10-character name keeps its first 7, and
     * returns the first entry whose product name or name starts with what is left. When nothing
     * matches, the result is a new empty JSONObject. pillName must have at least three characters,
     * because a shorter string makes substring throw StringIndexOutOfBoundsException. A name of
     * exactly three characters leaves an empty prefix, which matches the first entry.
     */
    public static JSONObject findPillByName(final SchedulePillName schedulePillName, String pillName) {
        // Fails with NullPointerException before any work when no activity is given.
        Objects.requireNonNull(schedulePillName);
        pillName = pillName.substring(0, pillName.length() - 3);

        StorageInteractor interactor = StorageInteractor.getInstance();
        JSONObject tempPillInfo = new JSONObject();

        for (int i = 0; i < schedulePillName.pills.length(); i++) {
            JSONObject result = null;
            // A non-object entry makes getJSONObject throw; result then stays null and is passed
            // on to the opt* calls.
            try {
                result = schedulePillName.pills.getJSONObject(i);
            } catch (JSONException ignored) {
            }

            if (interactor.optProductName(result).startsWith(pillName) ||
                    interactor.optName(result).startsWith(pillName)) {
                tempPillInfo = result;
                break;
            }
        }

        return tempPillInfo;
    }
}
