/*
 * Builds, entirely in code, a screen where the user enters the total number of pills in a bottle:
 * a prompt, a numeric field, a button, a tip and a bottle image stacked inside a scroll view below
 * a transparent toolbar. The schedule JSON and the pill's details arrive as intent extras. The
 * schedule is expanded into a pill array, and the pill being scheduled is picked from it by
 * position. In add mode a stock pill's known total can be prefilled and locked. In edit mode the
 * stock list is fetched through ConnectEvent and passed by handlers to PillTotalUpdater, which
 * fills the field. Pressing the button hands the field and the extras to SavePillClickListener,
 * which reports back through PillBottleResultHandler.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.layout.UiHelpers;
import app.tallavo.listeners.schedule.CloseBottleClickListener;
import app.tallavo.listeners.schedule.EditorDoneListener;
import app.tallavo.listeners.schedule.ImageSizeLayoutListener;
import app.tallavo.listeners.schedule.PillBottleResultHandler;
import app.tallavo.listeners.schedule.PillListForwarder;
import app.tallavo.listeners.schedule.PillTotalUpdater;
import app.tallavo.listeners.schedule.SavePillClickListener;
import app.tallavo.listeners.schedule.UnderlineFocusListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the pill-bottle total step; onCreate hands the values needed for saving to the
 * listeners it creates.
 */
public class SchedulePillBottle extends CustomActivity {

    /**
     * Public and initialised to an empty object, so readers get a non-null value unless it is
     * reassigned.
     */
    public JSONObject pillObject = new JSONObject();

    /**
     * Also starts empty; onCreate declares a local of the same name, so the pill array built there
     * is not stored in this field.
     */
    public JSONArray pillArray = new JSONArray();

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
        // Derived from the display metrics with the 480 argument; every Utils.getTextSize call
        // below uses it to scale the four text sizes.
        boolean isFillScreen = DisplayUtils.isFillScreen(dm, 480);
        // Either extra puts the screen in add mode; with neither, an existing pill is edited,
        // which changes the margins, the total-field setup and the save handling below.
        boolean isAddSchedule = getIntent().getBooleanExtra("isAddSchedule", false) || getIntent().getBooleanExtra("isAddPill", false);
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(this, dm);
        // The toolbar gets a transparent background and joins the outer layout, while the scroll
        // view above is anchored below the view with id R.id.toolbar and kept clear of the
        // navigation bar by a bottom margin.
        Drawable toolbarColor = ContextCompat.getDrawable(this, R.color.Transparent);
        Toolbar toolbar = Global.getToolbar(this, toolbarColor, true);
        RelativeLayout relativeLayout2 = findViewById(R.id.relative_layout);
        relativeLayout2.addView(toolbar);
        setSupportActionBar(toolbar);
        int dip16 = resources.getDimensionPixelSize(R.dimen.dip16);
        // Content width is 80% of the screen, clamped to the dip280..dip480 range; e.g. 1000 px
        // gives 800 px, and if dip480 resolved to 720 px it would be cut to 720.
        int width = (int) (0.8f * dm.widthPixels);
        if (width > resources.getDimensionPixelSize(R.dimen.dip480)) {
            width = resources.getDimensionPixelSize(R.dimen.dip480);
        } else if (width < resources.getDimensionPixelSize(R.dimen.dip280)) {
            width = resources.getDimensionPixelSize(R.dimen.dip280);
        }
        // text view for pill bottle
        RelativeLayout.LayoutParams textParam = UiHelpers.createRelativeLayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        textParam.topMargin = dip16;
        TextView textView = new TextView(this);
        // Each view gets a generated id because the next view's BELOW rule refers to it; without
        // an id that rule has nothing to anchor to.
        textView.setId(View.generateViewId());
        textView.setLayoutParams(textParam);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        textView.setTextSize(Utils.getTextSize(24, isFillScreen));
        relativeLayout.addView(textView);
        // edit text for pill bottle
        int height = resources.getDimensionPixelSize(R.dimen.toolbarHeight);
        RelativeLayout.LayoutParams editParam = UiHelpers.createRelativeLayoutParams(width, height, RelativeLayout.CENTER_HORIZONTAL);
        editParam.addRule(RelativeLayout.BELOW, textView.getId());
        editParam.topMargin = dip16;
        EditText editText = new EditText(this);
        editText.setId(View.generateViewId());
        editText.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        editText.setLayoutParams(editParam);
        editText.setGravity(Gravity.CENTER);
        editText.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        editText.setTextSize(Utils.getTextSize(18, isFillScreen));
        editText.setSingleLine(true);
        // Digits-only keyboard with a Done action; EditorDoneListener, attached at the end of
        // onCreate, receives that action together with the button.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setBackgroundResource(R.drawable.edittext_underline);
        relativeLayout.addView(editText);
        // button for pill bottle
        RelativeLayout.LayoutParams buttonParam = UiHelpers.createRelativeLayoutParams(width, height, RelativeLayout.CENTER_HORIZONTAL);
        buttonParam.addRule(RelativeLayout.BELOW, editText.getId());
        buttonParam.topMargin = dip16;
        Button button = new Button(this);
        button.setId(View.generateViewId());
        button.setBackground(Global.getTouchBackground(this, dm));
        button.setLayoutParams(buttonParam);
        button.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
        button.setTextSize(Utils.getTextSize(18, isFillScreen));
        relativeLayout.addView(button);
        // text view to tell tip for pill bottle
        RelativeLayout.LayoutParams param = UiHelpers.createRelativeLayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, button.getId());
        // Add mode leaves one dip16 gap above the tip and above the image, edit mode two; with
        // dip16 at 48 px that is 48 versus 96 px.
        if (isAddSchedule) {
            param.topMargin = dip16;
        } else {
            param.topMargin = dip16 * 2;
        }
        TextView textView2 = new TextView(this);
        textView2.setId(View.generateViewId());
        textView2.setLayoutParams(param);
        textView2.setGravity(Gravity.CENTER);
        textView2.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        textView2.setTextSize(Utils.getTextSize(17, isFillScreen));
        relativeLayout.addView(textView2);
        // image view for pill bottle
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.bottle);
        // The image box is 35% of the screen width by 35% of its height, e.g. 378 x 672 px on a
        // 1080 x 1920 screen. ImageSizeLayoutListener gets the drawable, image view, metrics and
        // toolbar to adjust it after layout.
        param = UiHelpers.createRelativeLayoutParams((int) (0.35f * dm.widthPixels), (int) (0.35f * dm.heightPixels), RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, textView2.getId());
        if (isAddSchedule) {
            param.topMargin = dip16;
        } else {
            param.topMargin = dip16 * 2;
        }
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(param);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relativeLayout.addView(imageView);
        // relative layout listener (image size monitor)
        ImageSizeLayoutListener onGlobalLayoutListener = new ImageSizeLayoutListener(this, relativeLayout, drawable, imageView, dm, toolbar);
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        // set transition name
        ViewCompat.setTransitionName(toolbar, "toolbar");
        ViewCompat.setTransitionName(button, "sharedElement");
        // parsing the string to json object
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        // Each extra is read once here. JSON strings go through Utils.newJSONObject and plain
        // strings through Utils.removeNull; the results are then captured by the listeners.
        JSONObject schedule = Utils.newJSONObject(getIntent().getStringExtra("schedule"));
        String pillName = Utils.removeNull(getIntent().getStringExtra("pillName"));
        String info = Utils.removeNull(getIntent().getStringExtra("information"));
        String pillDose = Utils.removeNull(getIntent().getStringExtra("pillDose"));
        String drugId = Utils.removeNull(getIntent().getStringExtra("drugId"));
        JSONObject drug_obj_for_selection = Utils.newJSONObject(getIntent().getStringExtra("drugObjForSelection"));
        // pills array
        JSONArray pillArray = storageInteractor.makeSchedulePills(schedule);
        // scheduled pill
        JSONObject scheduledPill = storageInteractor.makeSchedulePillByPosition(pillArray, isAddSchedule ? pillArray.length() : storageInteractor.findPositionByUuid(pillArray, getIntent().getStringExtra("pill_id")));
        // update text for pill bottle
        editText.setHint(resources.getString(R.string.schedule_pill_bottle_hint));
        // The scheduled pill was taken at index pillArray.length() in add mode, one past the last
        // entry, or at the pill_id extra's position in edit mode; with three pills, add mode asks
        // for position 3.
        textView.setText(resources.getString(R.string.schedule_pill_bottle_text_top));
        textView2.setText(resources.getString(R.string.schedule_pill_bottle_text_bottom));
        // pill bottle total
        if (isAddSchedule) {
            // if is add pill
            if (getIntent().getBooleanExtra("isStockPill", false)) {
                // if is stock pill: prefill its total
                if (storageInteractor.optTotal(drug_obj_for_selection) != null && storageInteractor.optTotal(drug_obj_for_selection).length() > 0) {
                    // The stock total is parsed and shown with one decimal in the device locale,
                    // so "12" becomes "12.0" (or "12,0" where a comma is the decimal mark). The
                    // field is then disabled so it cannot be changed.
                    double d = Double.parseDouble(storageInteractor.optTotal(drug_obj_for_selection));
                    editText.setText(String.format(Locale.getDefault(), "%.1f", d));
                    editText.setEnabled(false);
                } else {
                    // A stock pill without a total gets an empty, editable field. Outside stock
                    // mode the field is left as created, empty and enabled.
                    editText.setText("");
                    editText.setEnabled(true);
                }
            }
        } else {
            // if is edit pill: load the pill stock, then update the total
            Handler handler = new Handler(new PillTotalUpdater(SchedulePillBottle.this, storageInteractor, scheduledPill, editText));
            String loginToken = storageInteractor.readLoginToken();
            ConnectEvent connectEvent = ConnectEvent.getInstance();
            connectEvent.getAllPillStock(this, loginToken, new Handler(new PillListForwarder(this, handler)));
        }
        // move cursor to end
        editText.setSelection(editText.getText().length());
        // next button
        button.setText(resources.getString(R.string.common_next));
        // pill bottle
        imageView.setImageDrawable(drawable);
        // set up input
        Utils.softInputSwitch(this, editText, false);
        Utils.softInputSwitch(getWindow(), false);
        // handler passed to the save listener
        Handler resultHandler = new Handler(new PillBottleResultHandler(SchedulePillBottle.this, isAddSchedule, schedule, storageInteractor, scheduledPill, resources));
        // listener
        toolbar.setNavigationOnClickListener(new CloseBottleClickListener(SchedulePillBottle.this));
        editText.setOnFocusChangeListener(new UnderlineFocusListener(SchedulePillBottle.this, editText));
        editText.setOnEditorActionListener(new EditorDoneListener(SchedulePillBottle.this, button));
        // The save listener gets the field, the scheduled pill, the extras and resultHandler. That
        // handler was built with the same add flag, schedule and scheduledPill reference, so both
        // act on one pill object.
        button.setOnClickListener(new SavePillClickListener(SchedulePillBottle.this, editText, storageInteractor, scheduledPill, pillName, pillDose, drugId, drug_obj_for_selection, schedule, resultHandler, info, isAddSchedule));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
        }
    }
}
