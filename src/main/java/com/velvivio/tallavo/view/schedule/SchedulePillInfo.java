/*
 * Shows the details of one pill in a schedule: a list of label/value rows, a delete button and a
 * drug description fetched from the server. onCreate builds the views in code, parses the
 * "schedule" extra, starts a stock request for the selected pill (or the whole schedule), then
 * calls loadPillInfo. loadPillInfo fills pillAdapter and asks for drug details, which
 * updateHandler writes into the body text. loadPillInfo reads pillStock on each call, so rows
 * rebuilt after onActivityResult replaces it show the edited stock. onActivityResult rebuilds the
 * rows after a successful edit and closes the screen for the two low-inventory request codes.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.layout.UiHelpers;
import app.tallavo.listeners.schedule.DrugInfoHandler;
import app.tallavo.listeners.schedule.FinishInfoClickListener;
import app.tallavo.listeners.schedule.SchedulePillDeleteClickListener;
import app.tallavo.listeners.schedule.SchedulePillInfoItemClickListener;
import app.tallavo.listeners.schedule.SchedulePillInfoLoadHandler;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;
import com.velvivio.tallavo.view.widget.RecyclerAdapterSchedulePill;

import java.lang.reflect.Array;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulePillInfo extends CustomActivity {
    /**
     * Created in onCreate before the first loadPillInfo call, which dereferences it; it holds the
     * rows as String[label, value] pairs.
     */
    public RecyclerAdapterSchedulePill pillAdapter;

    public JSONArray schedulePills = new JSONArray();
    /**
     * Stock record read by loadPillInfo for the inventory and refill rows; starts as an empty
     * object, and onActivityResult replaces it from a "pill_stock" extra. A non-empty total here
     * takes priority over the pill's own total.
     */
    public JSONObject pillStock = new JSONObject();
    public boolean isEditing;
    /**
     * Wraps a DrugInfoHandler bound to the body TextView; onCreate and onActivityResult both pass
     * it to loadPillInfo, so every drug-detail response is written into the same view.
     */
    public Handler updateHandler;

    /**
     * Finds the pill named by the "pill_id" extra, builds its row table, swaps that table into
     * pillAdapter and then requests drug details, whose reply goes to handler. With no "pill_id"
     * extra, pill stays null and the opt* calls below receive null.
     */
    public final void loadPillInfo(JSONObject schedule, Handler handler) {
        Resources res = getResources();

        StorageInteractor interactor = StorageInteractor.getInstance();
        JSONObject pill = null;

        if (getIntent().hasExtra("pill_id")) {
            pill = interactor.optSchedulePillByUuid(schedule, getIntent().getStringExtra("pill_id"));
        }

        // Obtain schedule for ViewHolder
        getIntent().putExtra("schedule", schedule.toString());

        String pillName = interactor.optName(pill);
        TextUtils.isEmpty(pillName);

        String[][] schedulePillInfo;
        String dispDouble;
        String disp;
        // The family and dose-history display types get three rows: name, dose and inventory. Any
        // other value, including 0 when the extra is absent, also gets the two refill-alert rows,
        // for five rows in all.
        switch (getIntent().getIntExtra("displaytype", 0)) {
            case Global.PBXDisplayTypeForFamilyDoseHistoryChange:
            case Global.PBXDisplayTypeForFamilyNatification:
            case Global.PBXDisplayTypeForFamily:
            case Global.PBXDisplayTypeForSelfDoseHistory:
                // Array.newInstance gives a String[3][2] whose cells start as null; every cell is
                // filled below before the table reaches the adapter.
                schedulePillInfo = (String[][]) Array.newInstance(String.class, 3, 2);
                // Pill Name
                schedulePillInfo[0][0] = pillName;
                // The name goes in the label column with an empty value, so the row shows the name
                // alone.
                schedulePillInfo[0][1] = "";

                // Dose
                schedulePillInfo[1][0] = res.getString(R.string.schedule_pill_info_dose);

                // The dose stays 0.0 when optAmount returns an empty string; "2" parses to 2.0 and
                // shows as "2.0", with the default locale's decimal separator, so it may show as
                // "2,0".
                double dispDoubleValue = 0.0;

                if (interactor.optAmount(pill).length() > 0) {
                    dispDoubleValue = Double.parseDouble(interactor.optAmount(pill));
                }

                // "%.1f" keeps one decimal place and rounds half up, so 0.75 becomes "0.8".
                dispDouble = String.format(Locale.getDefault(), "%.1f", dispDoubleValue);

                schedulePillInfo[1][1] = UiHelpers.concatTwoStrings("", dispDouble);

                // Inventory Count
                schedulePillInfo[2][0] = res.getString(R.string.schedule_pill_info_bottle);

                // The stock record is checked first and the pill's own total second; when neither
                // has a non-empty total the cell shows "--". A total of "30" shows as "30.0".
                if (pillStock != null && !interactor.optTotal(pillStock).equals("")) {
                    dispDoubleValue = Double.parseDouble(interactor.optTotal(pillStock));

                    disp = String.format(Locale.getDefault(), "%.1f", dispDoubleValue);

                    // This branch already requires a non-empty total, so disp keeps the formatted
                    // number here.
                    disp = interactor.optTotal(pillStock).length() != 0 ? disp : "--";
                    schedulePillInfo[2][1] = UiHelpers.concatTwoStrings("", disp);
                } else if (pill != null && !interactor.optTotal(pill).equals("")) {
                    dispDoubleValue = Double.parseDouble(interactor.optTotal(pill));

                    disp = String.format(Locale.getDefault(), "%.1f", dispDoubleValue);

                    disp = interactor.optTotal(pill).length() != 0 ? disp : "--";
                    schedulePillInfo[2][1] = UiHelpers.concatTwoStrings("", disp);
                } else {
                    schedulePillInfo[2][1] = "--";
                }

                break;
            // Rows 0 to 2 are built exactly as in the three-row case; the extra rows 3 and 4 read
            // the refill flag and level from pillStock only, never from the pill.
            default:
                schedulePillInfo = (String[][]) Array.newInstance(String.class, 5, 2);
                // Pill Name
                schedulePillInfo[0][0] = pillName;
                schedulePillInfo[0][1] = "";

                // Dose
                schedulePillInfo[1][0] = res.getString(R.string.schedule_pill_info_dose);

                // dispDoubleValue is declared in the first case group. Switch cases share one
                // block, so the variable is in scope here and is reset, not redeclared.
                dispDoubleValue = 0.0;

                if (interactor.optAmount(pill).length() > 0) {
                    dispDoubleValue = Double.parseDouble(interactor.optAmount(pill));
                }

                dispDouble = String.format(Locale.getDefault(), "%.1f", dispDoubleValue);

                schedulePillInfo[1][1] = UiHelpers.concatTwoStrings("", dispDouble);

                // Inventory Count
                schedulePillInfo[2][0] = res.getString(R.string.schedule_pill_info_bottle);

                if (pillStock != null && !interactor.optTotal(pillStock).equals("")) {
                    dispDoubleValue = Double.parseDouble(interactor.optTotal(pillStock));

                    disp = String.format(Locale.getDefault(), "%.1f", dispDoubleValue);

                    disp = interactor.optTotal(pillStock).length() != 0 ? disp : "--";
                    schedulePillInfo[2][1] = UiHelpers.concatTwoStrings("", disp);
                } else if (pill != null && !interactor.optTotal(pill).equals("")) {
                    dispDoubleValue = Double.parseDouble(interactor.optTotal(pill));

                    disp = String.format(Locale.getDefault(), "%.1f", dispDoubleValue);

                    disp = interactor.optTotal(pill).length() != 0 ? disp : "--";
                    schedulePillInfo[2][1] = UiHelpers.concatTwoStrings("", disp);
                } else {
                    schedulePillInfo[2][1] = "--";
                }

                // Alert-when-to-Refill
                schedulePillInfo[3][0] = res.getString(R.string.schedule_pill_info_refill_alert_title);
                // The refill flag is shown as the interactor returns it, with no formatting.
                schedulePillInfo[3][1] = interactor.optPillStockIs_Remind_Refill(pillStock);

                // Alert-when-to-Refill amount
                schedulePillInfo[4][0] = res.getString(R.string.schedule_pill_info_refill_remain_alert_title);

                // Reset so that an empty stock level shows 0.0 rather than the inventory total
                // parsed just above.
                dispDoubleValue = 0.0;

                if (interactor.optPillStockRow_Stock_Level(pillStock).length() > 0) {
                    dispDoubleValue = Double.parseDouble(interactor.optPillStockRow_Stock_Level(pillStock));
                }

                disp = String.format(Locale.getDefault(), "%.1f", dispDoubleValue);

                // The formatted level fills the placeholder of the suffix string resource through
                // getString(int, Object...).
                schedulePillInfo[4][1] = res.getString(R.string.schedule_pill_info_refill_remain_alert_suffix, disp);

                break;
        }
        // Setup adapter for the pill info rows
        String[][] temp = pillAdapter.get2DArray();

        // Old rows are cleared and their removal is announced before the new table is set, so the
        // RecyclerView sees a removal and then an insertion, never a size change it was not told
        // about. When the adapter holds no rows this step is skipped.
        if (temp != null && temp.length > 0) {
            pillAdapter.set2DArray(null);
            pillAdapter.notifyItemRangeRemoved(0, temp.length);
        }

        // Going from 5 rows to 3 removes positions 0 to 4 and then inserts 0 to 2; the change
        // notice over the same range makes every new row rebind.
        pillAdapter.set2DArray(schedulePillInfo);
        pillAdapter.notifyItemRangeInserted(0, schedulePillInfo.length);
        pillAdapter.notifyItemRangeChanged(0, schedulePillInfo.length);

        // get the Drug Information
        ConnectEvent.getInstance().getFdaDrugDetailByDrugId(this,
                interactor.readLoginToken(),
                interactor.optDrugId(pill), handler);
    }

    /**
     * The switch is on requestCode, so only REQUEST_CODE_EDIT_PILL reloads the screen; any other
     * code apart from the two low-inventory ones is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A result from the child started with REQUEST_CODE_EDIT_PILL only matters when it is
            // RESULT_OK.
            case ScheduleInfo.REQUEST_CODE_EDIT_PILL:
                if (resultCode == RESULT_OK) {
                    // The schedule held in DataHold comes first; the child's "schedule" extra is
                    // parsed only when nothing is held.
                    JSONObject schedule = DataHold.getInstance().getHoldSchedule();

                    // data is dereferenced here, so a RESULT_OK for this request code needs a
                    // non-null Intent.
                    if (schedule == null && data.hasExtra("schedule")) {
                        schedule = Utils.newJSONObject(data.getStringExtra("schedule"));
                    }

                    if (data.hasExtra("schedule")) {
                        // The caller's original extras are copied and only "schedule" is
                        // overwritten, so the caller gets back the same pill_id and displaytype
                        // along with the updated schedule.
                        setResult(RESULT_OK, new Intent().putExtras(getIntent().getExtras()).putExtra("schedule", schedule.toString()));
                    }

                    if (data.hasExtra("pill_stock")) {
                        // Replaces the record that loadPillInfo reads, so the rebuilt rows show
                        // the edited inventory and refill values.
                        pillStock = Utils.newJSONObject(data.getStringExtra("pill_stock"));
                    }

                    //noinspection ConstantConditions
                    Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
                    // Rebuilds the rows from the updated schedule and fetches the drug details
                    // again into the same body view.
                    loadPillInfo(schedule, updateHandler);
                }

                break;

            // Results from both low-inventory request codes close this screen and report RESULT_OK
            // to the caller.
            case SchedulePillSelfLowInventoryNotifcation.REQUEST_CODE_EDIT_PILL_FROM_SELF_LOW_INVENTORY_NOTIFICATION:
                setResult(RESULT_OK);
                finish();
                break;

            case SchedulePillSelfLowInventoryNotifcation.REQUEST_CODE_EDIT_PILL_FROM_SELF_LOW_INVENTORY_FEED:
                setResult(RESULT_OK);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, because the window throws once content is
        // set, so it comes first. If it throws, setReturnTransition is skipped and the screen has
        // no fade on return.
        try {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setReturnTransition(new Fade());
        } catch (Exception ignored) {

        }

        Global.requestOrientation(this);

        setContentView(R.layout.layout_relative);

        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        Resources resources = getResources();
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Passed to every text-size call and used to choose the title height, 48dp when true and
        // 40dp when false.
        boolean isFillingScreen = DisplayUtils.isFillScreen(metrics, 480);

        ((RelativeLayout.MarginLayoutParams) relativeLayout.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(this, metrics);

        //noinspection ConstantConditions
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);

        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // The custom title needs a non-null ActionBar, which exists only after setSupportActionBar
        // has been given the toolbar that was just added to the layout.
        Objects.requireNonNull(supportActionBar);
        Global.setCustomToolbarTitle(supportActionBar, resources.getString(R.string.schedule_pill_info), toolbar);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The views chain downward: rows below the toolbar, then the delete button, the title and
        // the ScrollView, each placed by the id of the view above it. Each id must therefore be
        // set before the next view's addRule uses it.
        layoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.dip16);

        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.view_recycler_vertical_scrollbar, relativeLayout, false);

        recyclerView.setLayoutParams(layoutParams);

        relativeLayout.addView(recyclerView);

        final int marginSide = resources.getDimensionPixelSize(R.dimen.dip20);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.dip48));

        params.addRule(RelativeLayout.BELOW, recyclerView.getId());
        params.topMargin = marginSide;

        TextView button = new TextView(this);

        // Generated ids avoid clashes with the ids already in the inflated layout; the title's and
        // ScrollView's placement depends on this one.
        button.setId(View.generateViewId());
        button.setBackground(ContextCompat.getDrawable(this, Utils.getAttributeResource(this, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
        button.setLayoutParams(params);
        button.setPadding(marginSide, 0, marginSide, 0);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setTextColor(Global.getTouchColorStateList(this, new int[]{R.color.ThemeColorAlpha33, R.color.ThemeColorExpired, R.color.ThemeColorExpired, R.color.ThemeColorExpiredDark}));
        button.setTextSize(Utils.getTextSize(16f, isFillingScreen));
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);

        relativeLayout.addView(button);

        // Title
        TextView title = new TextView(this);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, isFillingScreen ? resources.getDimensionPixelSize(R.dimen.dip48) : resources.getDimensionPixelSize(R.dimen.dip40));

        params.addRule(RelativeLayout.BELOW, button.getId());
        params.setMarginStart(marginSide);
        params.topMargin = 0;

        title.setId(View.generateViewId());
        title.setLayoutParams(params);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        title.setTextSize(Utils.getTextSize(21f, isFillingScreen));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);

        relativeLayout.addView(title);

        // The ScrollView fills all remaining space below the title, so a long drug description
        // scrolls inside it.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.BELOW, title.getId());
        params.setMarginStart(marginSide);
        params.setMarginEnd(marginSide);

        ScrollView scrollView = new ScrollView(this);

        scrollView.setLayoutParams(params);

        relativeLayout.addView(scrollView);

        // Content
        TextView body = new TextView(this);

        // body is the TextView that DrugInfoHandler receives; it is wrapped in the ScrollView
        // because the description can be longer than the screen.
        body.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
        body.setTextSize(Utils.getTextSize(16f, isFillingScreen));

        scrollView.addView(body);

        // Items and the delete button are only active when editable
        boolean isEditable = getIntent().getBooleanExtra("editable", true);
        // The "editable" extra defaults to true, so callers that leave it out get clickable rows
        // and a visible delete button.
        pillAdapter = new RecyclerAdapterSchedulePill(this, RecyclerAdapterSchedulePill.FLAG_PILL_INFO);
        pillAdapter.setItemClickable(isEditable);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(pillAdapter);

        // Hide the delete button when not editable
        if (!isEditable) {
            button.setVisibility(View.GONE);
        }

        // The "toolbar" transition name pairs this toolbar with a view of the same name in a
        // shared-element transition.
        ViewCompat.setTransitionName(toolbar, "toolbar");
        final StorageInteractor interactor = StorageInteractor.getInstance();

        // Obtain schedule with contains a list of pills.
        JSONObject schedule = Utils.newJSONObject(getIntent().getStringExtra("schedule"));

        // Obtain schedule pills(JSON array) with contains a list of pills.
        JSONArray scheduleArray = interactor.makeSchedulePills(schedule);

        // Obtain the position by uuid
        final int pos = interactor.findPositionByUuid(scheduleArray, getIntent().getStringExtra("pill_id"));

        // obtain schedule pill by position
        final JSONObject scheduleSinglePill = interactor.makeSchedulePillByPosition(scheduleArray, pos);

        // Setup the delete button text
        button.setText(resources.getString(R.string.delete));
        title.setText(resources.getString(R.string.schedule_pill_info));

        // Created before the first loadPillInfo call, so the drug details requested there already
        // have a handler bound to body.
        updateHandler = new Handler(new DrugInfoHandler(this, body, interactor));

        // get the all user pill stock information
        // The stock request works on the selected pill when "pill_id" is present, and on the whole
        // schedule otherwise.
        JSONObject processJson = getIntent().hasExtra("pill_id") ?
                interactor.optSchedulePillByUuid(schedule, getIntent().getStringExtra("pill_id"))
                : schedule;

        // The stock request gets processJson and schedule through SchedulePillInfoLoadHandler; the
        // loadPillInfo call below does not wait for its reply.
        ConnectEvent.getInstance().getAllPillStock(this, interactor.readLoginToken(),
                new Handler(new SchedulePillInfoLoadHandler(this, interactor, processJson, schedule)));

        loadPillInfo(schedule, updateHandler);

        // Listeners are attached last, once the adapter, the schedule and the position found from
        // the "pill_id" extra all exist. The delete listener gets pos, scheduleSinglePill and the
        // full pill array.
        toolbar.setNavigationOnClickListener(new FinishInfoClickListener(this));
        pillAdapter.setOnItemClickListener(new SchedulePillInfoItemClickListener(this, isEditable, toolbar, interactor, schedule));
        button.setOnClickListener(new SchedulePillDeleteClickListener(this, resources, scheduleArray, pos, schedule, interactor, scheduleSinglePill));
    }

    @Override
    public void onPause() {
        super.onPause();

        isFinishing();
    }

}
