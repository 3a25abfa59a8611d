/*
 * Shows a read-only list of dose history entries passed in as a JSON string in the "history"
 * intent extra. Every view is built in code inside one RelativeLayout under a transparent toolbar.
 * Each entry gets a header text view and a vertical RecyclerView of pills, and each list is placed
 * below its own header. The header's colour, icon and first line come from the entry's eat-history
 * status. Its date and time come from the entry's schedule time, which is stored in seconds.
 */
package com.velvivio.tallavo.view.history;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.calendar.HistoryInfoCloseListener;
import app.history.calendar.HistoryItemClickListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;
import com.velvivio.tallavo.view.widget.RecyclerAdapterSchedulePill;

import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It is a layout for showing the information of history.
 */
public class HistoryInfo extends CustomActivity {
    /**
     * Builds the layout. This function will get the history data and generate a view for showing them.
     * @param savedInstanceState It contains data for activity creating.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative);
        
        // Every view created below is added to this single RelativeLayout, and each one is
        // positioned with rules that point at the ids of views added before it.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.relative_layout);
        Resources res = getResources();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Computed once from the display metrics and used only to scale the text size of the time
        // headers.
        boolean isFillScreen = DisplayUtils.isFillScreen(dm, 480);
    
        RelativeLayout.LayoutParams layoutParams;
        
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rl.getLayoutParams();
        // Lifts the whole layout by the measured navigation bar height so its bottom is not drawn
        // under that bar.
        mlp.bottomMargin = DisplayUtils.measureNavigationBarHeight(this, dm);
        
        //for tool bar
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        rl.addView(toolbar);
        this.setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so the action bar is expected to be present;
        // requireNonNull throws at once if it is not.
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), res.getString(R.string.history), toolbar);
    
        int dip16 = res.getDimensionPixelSize(R.dimen.dip16);
       
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The first header has no BELOW rule, so it clears the toolbar only through a top margin
        // of the toolbar's layout height plus dip16.
        layoutParams.topMargin = toolbar.getLayoutParams().height + dip16;
        layoutParams.setMarginStart(dip16);
        layoutParams.setMarginEnd(dip16);
    
        //history.
        StorageInteractor storage = StorageInteractor.getInstance();
        // The extra is parsed into an object and its "history" array is read; the loop below calls
        // length() on the result, so it expects a non-null array.
        JSONArray history = Utils.getJSONArrayInJO(
                Utils.newJSONObject(getIntent().getStringExtra("history")), "history");
        // Each array element produces one header and one list. With an empty array no views are
        // added, and no navigation listener is set on the toolbar.
        for (int i = 0; i < history.length(); i++) {
            TextView timeText = new TextView(HistoryInfo.this);
            // A generated id is needed because the list created next is anchored with a BELOW rule
            // on this view.
            timeText.setId(View.generateViewId());
            timeText.setLayoutParams(layoutParams);
            timeText.setPaddingRelative(dip16, dip16, dip16, dip16);
            timeText.setGravity(Gravity.CENTER);
            timeText.setTextColor(ContextCompat.getColor(HistoryInfo.this, R.color.TextColor));
            timeText.setTextSize(Utils.getTextSize(24, isFillScreen));
            rl.addView(timeText);
        
            // The variable is reassigned here, so the next entry's header is given these same
            // parameters.
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, timeText.getId());
            // The list is inflated with attachToRoot set to false so that new layout params can be
            // set before it is added explicitly.
            RecyclerView list = (RecyclerView) LayoutInflater.from(HistoryInfo.this).inflate(R.layout.view_recycler_vertical_scrollbar, rl, false);
            list.setLayoutParams(layoutParams);
            rl.addView(list);
            RecyclerAdapterSchedulePill listAdapter = new RecyclerAdapterSchedulePill(this, RecyclerAdapterSchedulePill.FLAG_PILLS);
            list.setHasFixedSize(true);
            list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            list.setItemAnimator(new DefaultItemAnimator());
            list.setAdapter(listAdapter);
        
            ViewCompat.setTransitionName(toolbar, "toolbar");
            JSONObject historyJO = Utils.getJSONObjectInJA(history, i);
            // The rows of this list are the entry's "dose_pill_history" array.
            listAdapter.setJSONArray(Utils.getJSONArrayInJO(historyJO, "dose_pill_history"));
        
            String status = "";
            int iconSize = res.getDimensionPixelSize(R.dimen.dip48);
            Drawable img = ContextCompat.getDrawable(HistoryInfo.this, R.drawable.history_uncheck);
            // 0 is taken (theme colour, check icon), 1 is missed and 2 is skipped (expired
            // colour). Any other value keeps an empty status line, the uncheck icon and the
            // default text colour.
            switch (storage.optIntEatHistoryStatus(historyJO)) {
                case 1:
                    timeText.setTextColor(ContextCompat.getColor(HistoryInfo.this, R.color.ThemeColorExpired));
                    status = res.getString(R.string.common_dose_missed) + "\n";
                    break;
                case 2:
                    timeText.setTextColor(ContextCompat.getColor(HistoryInfo.this, R.color.ThemeColorExpired));
                    status = res.getString(R.string.common_dose_skipped) + "\n";
                    break;
                case 0:
                    timeText.setTextColor(ContextCompat.getColor(HistoryInfo.this, R.color.ThemeColor));
                    status = res.getString(R.string.common_dose_taken) + "\n";
                    img = ContextCompat.getDrawable(HistoryInfo.this, R.drawable.history_check);
                    break;
            }
            img.setBounds(0, 0, iconSize, iconSize);
            Calendar calendar = Calendar.getInstance();
            // The stored schedule time is in seconds, so it is scaled to milliseconds; for example
            // 1700000000 becomes 1700000000000.
            calendar.setTimeInMillis(storage.optLongEatHistoryScheduleTime(historyJO, calendar.getTimeInMillis()) * 1000L);
            String[] timeAndDate = Global.getScheduleTimeAndDateForDisplay(HistoryInfo.this, calendar.getTimeInMillis(), 1);
            // The header has three lines: the status (possibly empty), then the date part with ",
            // " and the year, then the time converted to a 12-hour clock.
            timeText.setText(new StringBuilder(status)
                                      .append(timeAndDate[1]).append(", ").append(calendar.get(Calendar.YEAR)).append("\n")
                                      .append(Global.getTimeTo12HourClock(timeAndDate[0])).toString());
        
            // The last flag is true only when this entry's list has no rows, so empty entries get
            // a different stroke background.
            timeText.setBackground(Global.getStrokeStyleBackground(HistoryInfo.this, dm, true, listAdapter.getItemCount() == 0));
            timeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, img, null);
        
            // This is set again on every iteration with an equivalent listener, so the last one
            // assigned stays in effect.
            toolbar.setNavigationOnClickListener(new HistoryInfoCloseListener(this));
        
            // Each adapter gets its own click listener, and all of them share the same toolbar and
            // storage instance.
            listAdapter.setOnItemClickListener(new HistoryItemClickListener(this, toolbar, storage));
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
        }
    }
    
}
