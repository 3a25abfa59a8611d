/*
 * Shows one schedule: its time, its repeat rule and its pill list, with most views built in code
 * from the "schedule" JSON extra. initViews creates the views and listeners once. showSchedule
 * fills the two detail rows and replaces the adapter contents; it runs at start, after
 * pull-to-refresh and whenever a child screen returns RESULT_OK. Child screens get a copy of every
 * extra, and results come back by rewriting the "schedule" extra and this activity's result, with
 * DataHold preferred as the newest copy. With the "pills_info_for_family" extra, the screen shows
 * "schedule_obj" without the add button, refresh, row clicks or delete dialog.
 */
package com.velvivio.tallavo.view.schedule;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.layout.UiHelpers;
import app.tallavo.listeners.schedule.BackgroundRestoreListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.CustomActivity;
import com.velvivio.tallavo.view.fragment.FragHome;
import com.velvivio.tallavo.view.widget.RecyclerAdapterSchedulePill;

import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleInfo extends CustomActivity {
    /**
     * Request code for the pill detail screen. The other launches use 22 and 201, and
     * onActivityResult treats all codes alike.
     */
    public static final int REQUEST_CODE_EDIT_PILL = 202;
    /**
     * Shared with SwipeDeleteConfirm and DeleteResultHandler through SwipeCallback. It is created
     * in initViews, so showSchedule must not run before that point.
     */
    public RecyclerAdapterSchedulePill pillAdapter;
    /**
     * Right-hand texts of the two rows. Index 0 shows the time and index 1 the repeat rule, and
     * showSchedule writes both.
     */
    public TextView[] detailViews;

    /**
     * Builds the whole screen once, called from onCreate. The JSONException thrown directly here
     * comes from parsing the "schedule_obj" extra in family view. That exception ends the method
     * before the listeners further down are attached.
     */
    @SuppressLint("PrivateResource")
    public final void initViews() throws JSONException{
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative);
        RelativeLayout mainLayout = findViewById(R.id.relative_layout);

        Resources res = getResources();
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        // This one parsed object is shared by SwipeCallback, ScheduleRefreshListener and
        // PeriodClickListener. Later updates arrive as new objects and do not replace it in those
        // final fields.
        JSONObject schedule = Utils.newJSONObject(getIntent().getStringExtra("schedule"));
        String sender = getString(R.string.sender);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The result picks the 48dp or 40dp row height and is also passed to every getTextSize
        // call.
        boolean isFillscreen = DisplayUtils.isFillScreen(dm, 480);
        // Two rows, time and repeat rule. Later code indexes itemLayouts[0] and [1] directly, so
        // this must stay at least 2.
        int itemLayoutNum = 2;
        int drawableSize;
        int firstMargin = res.getDimensionPixelSize(R.dimen.dip16);

        ((ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams()).bottomMargin = DisplayUtils.measureNavigationBarHeight(this, dm);
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.White), true);
        mainLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        String scheduleName = storageInteractor.optScheduleDeviceName(schedule);
        // When the device name is empty, the toolbar keeps its default title.
        if (scheduleName.length() > 0)
            Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), scheduleName, toolbar);

        RelativeLayout.LayoutParams refreshLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the refresh area below the toolbar, which is added to the same parent.
        refreshLayoutParams.topMargin = toolbar.getLayoutParams().height;
        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.setId(R.id.swipeRefresh);
        refreshLayout.setLayoutParams(refreshLayoutParams);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mainLayout.addView(refreshLayout);

        ViewGroup.MarginLayoutParams layoutParams =
                new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout centerLayout = new RelativeLayout(this);
        centerLayout.setBackground(ContextCompat.getDrawable(this, R.color.ColorControlNormal));
        centerLayout.setLayoutParams(layoutParams);
        // The refresh layout gets centerLayout as its one content child, which holds the header
        // texts, the rows, the list and the button.
        refreshLayout.addView(centerLayout);

        RelativeLayout[] itemLayouts = new RelativeLayout[itemLayoutNum];
        for (int i = 0; i < itemLayouts.length; i++) {
            RelativeLayout.LayoutParams relativeLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first row is placed below the header text by its fixed id, which RelativeLayout
            // resolves at layout time, so the header can be added later. Each other row sits under
            // the one before it.
            if (i == 0) {
                relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.anchorView);
            } else {
                relativeLayoutParams.addRule(RelativeLayout.BELOW, itemLayouts[i - 1].getId());
            }
            relativeLayoutParams.setMarginStart(firstMargin);
            relativeLayoutParams.setMarginEnd(firstMargin);
            itemLayouts[i] = new RelativeLayout(this);
            itemLayouts[i].setId(View.generateViewId());
            // The two flags tell the background whether the row is first and last. With two rows,
            // row 0 gets (true, false) and row 1 gets (false, true).
            itemLayouts[i].setBackground(Global.getStrokeStyleBackground(this, dm, i == 0, i == (itemLayouts.length - 1)));
            itemLayouts[i].setLayoutParams(relativeLayoutParams);
            centerLayout.addView(itemLayouts[i]);
        }

        if (isFillscreen) {
            drawableSize = res.getDimensionPixelSize(R.dimen.dip48);
        } else {
            drawableSize = res.getDimensionPixelSize(R.dimen.dip40);
        }

        RelativeLayout.LayoutParams topLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, drawableSize);
        topLayoutParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        topLayoutParams.setMarginStart(firstMargin);
        TextView anchorView = new TextView(this);
        anchorView.setId(R.id.anchorView);
        anchorView.setLayoutParams(topLayoutParams);
        anchorView.setGravity(Gravity.CENTER_VERTICAL);
        anchorView.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        anchorView.setTextSize(Utils.getTextSize(24f, isFillscreen));
        anchorView.setSingleLine();
        anchorView.setEllipsize(TextUtils.TruncateAt.END);
        centerLayout.addView(anchorView);

        RelativeLayout.LayoutParams bottomLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, drawableSize);
        // Header for the pill list, placed under the last row.
        bottomLayoutParams.addRule(RelativeLayout.BELOW, itemLayouts[1].getId());
        bottomLayoutParams.setMarginStart(firstMargin);
        bottomLayoutParams.topMargin = firstMargin;
        TextView bottomView = new TextView(this);
        bottomView.setId(View.generateViewId());
        bottomView.setLayoutParams(bottomLayoutParams);
        bottomView.setGravity(Gravity.CENTER_VERTICAL);
        bottomView.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        bottomView.setTextSize(Utils.getTextSize(24f, isFillscreen));
        bottomView.setSingleLine();
        bottomView.setEllipsize(TextUtils.TruncateAt.END);
        centerLayout.addView(bottomView);

        RelativeLayout.LayoutParams recyclerViewLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The pill list fills the space below that header.
        recyclerViewLayoutParams.addRule(RelativeLayout.BELOW, bottomView.getId());
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.view_recycler_vertical_scrollbar,
                mainLayout, false);
        recyclerView.setLayoutParams(recyclerViewLayoutParams);
        centerLayout.addView(recyclerView);

        int floatingActionButtonSize = res.getDimensionPixelSize(R.dimen.design_fab_size_normal);
        RelativeLayout.LayoutParams floatingActionButtonLayoutParams =
                new RelativeLayout.LayoutParams(floatingActionButtonSize, floatingActionButtonSize);
        floatingActionButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        floatingActionButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        floatingActionButtonLayoutParams.setMarginEnd(firstMargin);
        // Unary minus binds before the shift, so a 56 px button gives (-56) >> 1 = -28.
        floatingActionButtonLayoutParams.topMargin = -floatingActionButtonSize >> 1;
        floatingActionButtonLayoutParams.bottomMargin = firstMargin;
        FloatingActionButton floatingActionButton = new FloatingActionButton(this);
        floatingActionButton.setId(R.id.floatingActionButton);
        floatingActionButton.setLayoutParams(floatingActionButtonLayoutParams);
        floatingActionButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // In family view the add button is left out of the layout, though its click listener below
        // is still set.
        if (!getIntent().hasExtra("pills_info_for_family")) {
            centerLayout.addView(floatingActionButton);
        }

        if (isFillscreen) {
            drawableSize = res.getDimensionPixelSize(R.dimen.dip48);
        } else {
            drawableSize = res.getDimensionPixelSize(R.dimen.dip40);
        }

        TextView[] topViews = new TextView[itemLayouts.length];
        // Left-hand labels of the rows; their texts are set further down.
        for (int i = 0; i < topViews.length; i++) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, drawableSize);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            params.setMarginStart(firstMargin);
            topViews[i] = new TextView(this);
            topViews[i].setId(View.generateViewId());
            topViews[i].setLayoutParams(params);
            topViews[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            topViews[i].setTextColor(Global.getTouchColorStateList(this,
                    new int[]{R.color.TextColorAlpha33, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor}));
            topViews[i].setTextSize(Utils.getTextSize(16f, isFillscreen));
            topViews[i].setSingleLine();
            topViews[i].setEllipsize(TextUtils.TruncateAt.END);
            itemLayouts[i].addView(topViews[i]);
        }

        detailViews = new TextView[itemLayouts.length];
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_right_black);
        // The arrow is a square of drawableSize minus the margin. For example, a 120 px row with a
        // 48 px margin gives a 72 px arrow, tinted with the theme colour through SRC_IN.
        drawable.setBounds(0, 0, drawableSize - firstMargin, drawableSize - firstMargin);
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.ThemeColor), PorterDuff.Mode.SRC_IN);
        for (int i = 0; i < detailViews.length; i++) {
            RelativeLayout.LayoutParams params = UiHelpers.createRelativeLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    drawableSize,
                    RelativeLayout.ALIGN_PARENT_END
            );
            // The detail text sits at the row's end and starts after the label, so long text wraps
            // to at most two lines between them.
            params.addRule(RelativeLayout.END_OF, topViews[i].getId());
            params.setMarginStart(firstMargin);
            detailViews[i] = new TextView(this);
            detailViews[i].setId(View.generateViewId());
            detailViews[i].setCompoundDrawablesRelative(null, null, drawable, null);
            detailViews[i].setLayoutParams(params);
            detailViews[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            detailViews[i].setTextColor(Global.getTouchColorStateList(this,
                    new int[]{R.color.TextColorAlpha33, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor}));
            detailViews[i].setTextSize(Utils.getTextSize(16f, isFillscreen));
            detailViews[i].setMaxLines(2);
            detailViews[i].setEllipsize(TextUtils.TruncateAt.END);
            itemLayouts[i].addView(detailViews[i]);
        }

        // Defaults to true. False turns off refresh, hides the add button, disables both rows and,
        // through SwipeCallback, all swipes. The flag is also forwarded to the pill detail screen.
        final boolean editable = getIntent().getBooleanExtra("editable", true);
        if (!editable) {
            refreshLayout.setEnabled(false);
            floatingActionButton.hide();
            itemLayouts[0].setEnabled(false);
            itemLayouts[1].setEnabled(false);
        }

        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the reveal plays once, after the first layout pass, when sizes
                // are known.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // When FragHome opened this screen, the window background is swapped for the theme
                // colour during the reveal. The old background is handed to
                // BackgroundRestoreListener.
                boolean homeSender = FragHome.class.getName().equals(getIntent().getStringExtra(sender));
                Drawable background = getWindow().getDecorView().getBackground();
                if (homeSender) {
                    getWindow().getDecorView().setBackground(ContextCompat.getDrawable(ScheduleInfo.this, R.color.ThemeColor));
                }
                View targetView = findViewById(R.id.relative_layout);
                Rect rect = new Rect();
                (homeSender ? targetView : findViewById(R.id.recycler_view_vertical_scrollbar)).getGlobalVisibleRect(rect);
                int centerX = rect.width() >> 1;
                // From FragHome, the reveal grows from the middle of the whole layout; otherwise
                // it grows from the top centre of the pill list. A list rect from (0, 400) to
                // (1080, 1800) gives the point (540, 400), with the radius growing from 0 to the
                // layout height.
                Animator animator = ViewAnimationUtils.createCircularReveal(
                        targetView,
                        centerX + rect.left,
                        homeSender ? rect.height() >> 1 : rect.top,
                        0,
                        targetView.getHeight()
                );
                // Milliseconds: 500 when opened from FragHome, 1000 otherwise.
                animator.setDuration(homeSender ? 500 : 1000);
                animator.addListener(new BackgroundRestoreListener(ScheduleInfo.this, homeSender, background));
                animator.start();
            }
        });

        pillAdapter = new RecyclerAdapterSchedulePill(this, RecyclerAdapterSchedulePill.FLAG_PILLS);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(ScheduleInfo.this, RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(pillAdapter);
        // SwipeCallback receives the editable flag and the start-up schedule, and turns a
        // confirmed swipe into a delete.
        new ItemTouchHelper(new SwipeCallback(this, editable, res, storageInteractor, schedule)).attachToRecyclerView(recyclerView);

        // These names match the shared-element transitions; the child launches below pass only the
        // toolbar pair.
        ViewCompat.setTransitionName(toolbar, "toolbar");
        ViewCompat.setTransitionName(floatingActionButton, "floatingActionButton");
        ViewCompat.setTransitionName(topViews[0], "topLayoutLeftView");
        ViewCompat.setTransitionName(topViews[1], "bottomLayoutLeftView");
        ViewCompat.setTransitionName(detailViews[0], "topLayoutRightView");
        ViewCompat.setTransitionName(detailViews[1], "bottomLayoutRightView");

        // Fixed labels; the detail texts come from showSchedule.
        anchorView.setText(res.getString(R.string.drawer_schedule));
        bottomView.setText(res.getString(R.string.schedule_pill_label));
        topViews[0].setText(res.getString(R.string.schedule_time));
        topViews[1].setText(res.getString(R.string.schedule_every));
        floatingActionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white));

        // Family view shows "schedule_obj" rather than "schedule". A malformed value throws here
        // and skips the rest of the setup.
        if (!getIntent().hasExtra("pills_info_for_family")) {
            showSchedule(schedule);
        } else {
            showSchedule(new JSONObject(getIntent().getStringExtra("schedule_obj")));
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing these names keeps the two detail texts out of the return transition;
                // onBackPressed does the same.
                ViewCompat.setTransitionName(detailViews[0], null);
                ViewCompat.setTransitionName(detailViews[1], null);
                ActivityCompat.finishAfterTransition(ScheduleInfo.this);
            }
        });

        // Pull-to-refresh starts the chain at ScheduleRefreshListener; in family view refresh is
        // turned off instead.
        if (!getIntent().hasExtra("pills_info_for_family")) {
            refreshLayout.setOnRefreshListener(new ScheduleRefreshListener(
                    this,
                    refreshLayout,
                    storageInteractor,
                    schedule)
            );
        } else {
            refreshLayout.setEnabled(false);
        }

        if (!getIntent().hasExtra("pills_info_for_family")) {
            itemLayouts[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Pair<View, String> pair = Pair.create((View) toolbar, "toolbar");
                    Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(ScheduleInfo.this, pair).toBundle();
                    Intent intent = new Intent(ScheduleInfo.this, ScheduleTime.class);
                    // The child gets a copy of every extra, including the latest "schedule"
                    // written back by onActivityResult or the handlers.
                    intent.putExtras(getIntent().getExtras());
                    ActivityCompat.startActivityForResult(ScheduleInfo.this, intent, 22, options);
                }
            });
        }

        if (!getIntent().hasExtra("pills_info_for_family")) {
            // Tapping the period row first looks up data on a worker thread before SchedulePeriod
            // opens.
            itemLayouts[1].setOnClickListener(new PeriodClickListener(
                    this,
                    toolbar,
                    storageInteractor,
                    schedule)
            );
        }

        if (!getIntent().hasExtra("pills_info_for_family")) {
            pillAdapter.setOnItemClickListener(new CustomRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(CustomRecyclerAdapter adapter, RecyclerView.ViewHolder holder, String tag, int position) {
                    // The pill is read from the adapter's current array at the tapped position,
                    // and only its uuid is sent, as "pill_id".
                    JSONObject pill = Utils.getJSONObjectInJA(adapter.getJSONArray(), position);
                    Pair<View, String> pair = Pair.create((View) toolbar, "toolbar");
                    Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(ScheduleInfo.this, pair).toBundle();
                    Intent intent = new Intent(ScheduleInfo.this, SchedulePillInfo.class);
                    intent.putExtras(getIntent().getExtras());
                    intent.putExtra("pill_id", storageInteractor.optUuid(pill));
                    intent.putExtra("editable", editable);
                    ActivityCompat.startActivityForResult(ScheduleInfo.this, intent, REQUEST_CODE_EDIT_PILL, options);
                }
            });
        }

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pair<View, String> pair = Pair.create((View) toolbar, "toolbar");
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(ScheduleInfo.this, pair).toBundle();
                Intent intent = new Intent(ScheduleInfo.this, SchedulePillName.class);
                intent.putExtras(getIntent().getExtras());
                // Opens the name screen in add mode with request code 201.
                intent.putExtra("isAddPill", true);
                ActivityCompat.startActivityForResult(ScheduleInfo.this, intent, 201, options);
            }
        });
    }

    /**
     * Fills the screen from a schedule object. It drops null or locally deleted pills, formats the
     * time and the weekday rule into detailViews, and swaps the adapter's array for a copy of the
     * remaining pills. It needs pillAdapter and detailViews from initViews.
     */
    public final void showSchedule(JSONObject schedule) {
        Resources res = getResources();
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        JSONArray schedulePills = storageInteractor.optSchedulePills(schedule);
        for (int i = 0, length = schedulePills.length(); i < length; i++) {
            JSONObject schedulePill = schedulePills.optJSONObject(i);
            // Example: with 3 items and index 1 removed, i drops to 0 and the loop moves it back
            // to 1, which now holds the former index 2. The length becomes 2.
            if (schedulePill == null || storageInteractor.isAppDefineTypeLocalDelete(schedulePill)) {
                // Stay on the same index, the following items have moved down by one.
                schedulePills.remove(i--);
                length--;
            }
        }

        long currentDatetimeUsingScheduleTimeZone;
        String scheduleDatetimeForDisplay;
        // The returned long is formatted as a 12-hour clock string for the first row and is also
        // the reference for the weekday conversion below.
        currentDatetimeUsingScheduleTimeZone = ScheduleService.Companion.findTime(
                null,
                storageInteractor.optIntPeriod(schedule),
                storageInteractor.optWeekday(schedule),
                storageInteractor.optScheduleTime(schedule),
                0
        );
        scheduleDatetimeForDisplay = Global.getTimeTo12HourClock(Global.getScheduleTimeForDisplay(currentDatetimeUsingScheduleTimeZone));

        // The weekday digits are shifted from GMT to the device's zone. Each digit is then
        // replaced by a space plus its short name, with 0 taking the week_7 name, and trim drops
        // the leading space. So "13" becomes the week_1 and week_3 names separated by a space.
        String weekdays = ScheduleService.Companion.getWeekdayOffsetByTimeZone(
                currentDatetimeUsingScheduleTimeZone,
                TimeZone.getTimeZone("GMT+00:00"),
                TimeZone.getDefault(),
                storageInteractor.optWeekday(schedule))
                .replace("1", UiHelpers.newBuilderWith(" ").append(res.getString(R.string.common_week_1_short)).toString())
                .replace("2", UiHelpers.newBuilderWith(" ").append(res.getString(R.string.common_week_2_short)).toString())
                .replace("3", UiHelpers.newBuilderWith(" ").append(res.getString(R.string.common_week_3_short)).toString())
                .replace("4", UiHelpers.newBuilderWith(" ").append(res.getString(R.string.common_week_4_short)).toString())
                .replace("5", UiHelpers.newBuilderWith(" ").append(res.getString(R.string.common_week_5_short)).toString())
                .replace("6", UiHelpers.newBuilderWith(" ").append(res.getString(R.string.common_week_6_short)).toString())
                .replace("0", UiHelpers.newBuilderWith(" ").append(res.getString(R.string.common_week_7_short)).toString())
                .trim();
        String rules;
        // Period 0 puts the "once" text before the days, 1 shows the everyday text alone, and any
        // other value shows only the days.
        switch (storageInteractor.optIntPeriod(schedule)) {
            case 0: // ONCE
                rules = res.getString(R.string.schedule_period_once) + " " + weekdays;
                break;
            case 1: // DAILY
                rules = res.getString(R.string.schedule_period_everyday);
                break;
            default:
                rules = weekdays;
                break;
        }
        detailViews[0].setText(scheduleDatetimeForDisplay);
        detailViews[1].setText(rules);

        JSONArray data = pillAdapter.getJSONArray();
        // Old rows are announced as removed first, so the insert below starts from an empty list.
        if (data != null && data.length() > 0) {
            int size = data.length();
            pillAdapter.setJSONArray(null);
            pillAdapter.notifyItemRangeRemoved(0, size);
        }

        try {
            // Re-parsed from its string so the adapter holds its own array, separate from
            // schedulePills. A parse failure is swallowed.
            data =  new JSONArray(schedulePills.toString());
            pillAdapter.setJSONArray(data);
        } catch (Exception e) {
            // do nothing.
        }
        pillAdapter.notifyItemRangeInserted(0, schedulePills.length());
        // Both the inserted and the changed notices cover the new pill count.
        pillAdapter.notifyItemRangeChanged(0, schedulePills.length());
    }

    /**
     * Every request code is handled the same way, and only RESULT_OK counts. The newest schedule
     * comes from DataHold, or else from the result's "schedule" extra. It is written into this
     * activity's intent so later children get it, set as this activity's result for its caller,
     * and redrawn.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            JSONObject scheduleObj = DataHold.getInstance().getHoldSchedule();
            if (scheduleObj == null) {
                scheduleObj = Utils.newJSONObject(data.getStringExtra("schedule"));
            }
            getIntent().putExtra("schedule", scheduleObj.toString());
            setResult(RESULT_OK, new Intent().putExtras(getIntent()
                    .getExtras())
                    .putExtra("schedule", scheduleObj.toString()));
            showSchedule(scheduleObj);
        }
    }

    @Override
    public void onBackPressed() {
        // Same as the toolbar's back arrow: the detail texts leave the return transition before
        // the normal back handling.
        ViewCompat.setTransitionName(detailViews[0], null);
        ViewCompat.setTransitionName(detailViews[1], null);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A JSONException from family data leaves the screen partly set up and is not
            // reported.
            initViews();
        } catch (JSONException e) {
            // do nothing.
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only while finishing: it stops the refresh spinner and its animation, and turns off the
        // exit animation when FragHome opened the screen.
        if (isFinishing()) {
            View view = findViewById(R.id.swipeRefresh);
            if (view != null && view instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) view).setRefreshing(false);
                view.clearAnimation();
            }
            if (FragHome.class.getName().equals(getIntent().getStringExtra(getString(R.string.sender)))) {
                overridePendingTransition(0, 0);
            }
        }
    }
}
