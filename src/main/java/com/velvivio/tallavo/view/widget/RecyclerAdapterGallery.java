/*
 * Builds a pager of month calendars, each page showing a weekday header row, a seven-column day
 * grid, an adherence line and a two-by-two color legend. The item count comes from setSize rather
 * than from the JSON data, so the host must call setSize, setCalendar and setInitPosition before
 * the list binds. Each bind advances the shared calendar's day to the first of its month, splits
 * the adapter's history JSON into per-day cells, and hands them to a fresh CalendarAdapter. Taps
 * on non-empty cells are forwarded as messages to the inherited handler. The cell size and legend
 * widths come from display metrics read once in the constructor.
 */
package com.velvivio.tallavo.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.CalendarAdapter;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecyclerAdapterGallery extends CustomRecyclerAdapter {

    /**
     * Filled once in the constructor from the default display; later cell and legend widths are
     * computed from widthPixels and density, so a rotation is not reflected in holders.
     */
    public final DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Page count returned by getItemCount; it is independent of mJsonArray, which only supplies
     * per-day history.
     */
    public int size;

    /**
     * Value shown through the home_adherence string on every page; all pages show the same number.
     */
    public int doseAdherence;

    //初始位置
    public int initPosition;

    /**
     * Shared by every bind: onBindViewHolder sets its day to 1 and reads its month, so it must be
     * set before the first bind or binding throws.
     */
    public Calendar calendar;

    /**
     * -1 means no page has been bound yet; setInitPosition and onBindViewHolder update it.
     */
    public int currentPosition = -1;

    /**
     * Captured when the adapter is attached; onCreateViewHolder, resetCalendar and
     * scrollToInitPosition depend on it.
     */
    public RecyclerView recyclerView;

    public RecyclerAdapterGallery(Context context) {
        super(context);

        // If the window service is unavailable, metrics stay zero and computed cell sizes become
        // zero or negative.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null != wm) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
    }

    public int getInitPosition() {
        return initPosition;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setDoseAdherence(int doseAdherence) {
        this.doseAdherence = doseAdherence;
    }

    @Override
    public int getItemCount() {
        // Returns the value from setSize, so zero pages are shown until it is set.
        return size;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public CustomRecyclerAdapter.ViewHolder onCreateRowViewHolder(ViewGroup parent, int viewType) {
        // Row holders are built the same way as normal holders.
        return onCreateViewHolder(parent, viewType);
    }

    @Override
    public CalendarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Resources resources = parent.getContext().getResources();
        // Chooses a larger text size on displays that DisplayUtils treats as full screen against
        // the 480 threshold.
        final boolean isFillScreen = DisplayUtils.isFillScreen(metrics, 480);

        final int margin = resources.getDimensionPixelSize(R.dimen.dip16);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout rootView = new RelativeLayout(parent.getContext());
        rootView.setBackground(ContextCompat.getDrawable(parent.getContext(),
                Utils.getAttributeResource(parent.getContext(), android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)
        ));
        rootView.setLayoutParams(layoutParams);

        CalendarHolder calendarHolder = new CalendarHolder(rootView);

        /////////////////DayViews
        RelativeLayout.LayoutParams layoutParams2 = null;

        // Width of one square weekday cell: screen width minus 2dp of margin on both sides of each
        // of 7 cells and the outer margins, split in 7. At 1080 px width, density 3 and a 48 px
        // margin: (1080 - 6*14 - 96) / 7 = 900 / 7 = 128 px.
        final int size = (metrics.widthPixels - ((int) (metrics.density * 2) * 7 * 2) - (margin * 2)) / 7;

        for (int i = 0; i < calendarHolder.dayViews.length; i++) {
            layoutParams2 = new RelativeLayout.LayoutParams(size, size);

            if (i > 0) {
                // Chains each header to the right of the previous one; this works because every
                // view gets a generated id before the next iteration reads it.
                layoutParams2.addRule(RelativeLayout.RIGHT_OF, calendarHolder.dayViews[i - 1].getId());
            }
            if (i == 0) {
                layoutParams2.leftMargin = margin;
            } else if (i == (calendarHolder.dayViews.length - 1)) {
                layoutParams2.rightMargin = margin;
            }

            // Added after the outer margins, so the first and last cells get margin plus 2dp on
            // their outer side.
            layoutParams2.leftMargin += (int) (metrics.density * 2);
            layoutParams2.rightMargin += (int) (metrics.density * 2);
            layoutParams2.topMargin = (int) (metrics.density * 2);
            layoutParams2.bottomMargin = (int) (metrics.density * 2);

            calendarHolder.dayViews[i] = new TextView(parent.getContext());

            calendarHolder.dayViews[i].setId(View.generateViewId());
            calendarHolder.dayViews[i].setLayoutParams(layoutParams2);
            calendarHolder.dayViews[i].setGravity(Gravity.CENTER);
            calendarHolder.dayViews[i].setTextColor(ContextCompat.getColor(parent.getContext(), R.color.TextColor));
            calendarHolder.dayViews[i].setTextSize(Utils.getTextSize(19, isFillScreen));

            rootView.addView(calendarHolder.dayViews[i]);
        }


        /////////////////History
        layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // All headers share one row, so sitting below the first header is enough to sit below the
        // whole row.
        layoutParams2.addRule(RelativeLayout.BELOW, calendarHolder.dayViews[0].getId());
        layoutParams2.leftMargin = margin;
        layoutParams2.rightMargin = margin;

        // Inflated with attachToRoot false, so the layout params set next take effect when it is
        // added to rootView.
        calendarHolder.historyRecycler = (RecyclerView) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recycler_vertical_scrollbar, rootView, false);
        calendarHolder.historyRecycler.setLayoutParams(layoutParams2);
        calendarHolder.historyRecycler.setVerticalScrollBarEnabled(false);

        rootView.addView(calendarHolder.historyRecycler);


        /////////////////DoseAdherence
        layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchoring needs the inflated layout to give the grid an id; without one, BELOW has
        // nothing to anchor to.
        layoutParams2.addRule(RelativeLayout.BELOW, calendarHolder.historyRecycler.getId());
        layoutParams2.topMargin = margin;
        layoutParams2.bottomMargin = margin;

        calendarHolder.adherenceView = new TextView(parent.getContext());
        calendarHolder.adherenceView.setId(View.generateViewId());
        calendarHolder.adherenceView.setLayoutParams(layoutParams2);
        calendarHolder.adherenceView.setTextSize(Utils.getTextSize(20, isFillScreen));
        calendarHolder.adherenceView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.TextColor));
        calendarHolder.adherenceView.setTypeface(Typeface.DEFAULT_BOLD);
        calendarHolder.adherenceView.setGravity(Gravity.CENTER_HORIZONTAL);

        rootView.addView(calendarHolder.adherenceView);


        /////////////////DoseViews
        final int mWidth = metrics.widthPixels - (margin << 1) >> 1;
        for (int i = 0; i < calendarHolder.doseViews.length; i++) {
            layoutParams2 = new RelativeLayout.LayoutParams(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Even indexes sit on the left and odd ones are aligned right, forming two columns.
            if (i % 2 == 0) {
                layoutParams2.leftMargin = margin;
            } else {
                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams2.rightMargin = margin;
            }

            if (i < 2) {
                layoutParams2.addRule(RelativeLayout.BELOW, calendarHolder.adherenceView.getId());
            } else {
                // Items 2 and 3 go below item 0, the left item of the first row.
                layoutParams2.addRule(RelativeLayout.BELOW, calendarHolder.doseViews[0].getId());
                layoutParams2.topMargin = margin;
            }

            calendarHolder.doseViews[i] = new TextView(parent.getContext());
            calendarHolder.doseViews[i].setId(View.generateViewId());
            calendarHolder.doseViews[i].setLayoutParams(layoutParams2);
            calendarHolder.doseViews[i].setGravity(Gravity.CENTER_VERTICAL);
            calendarHolder.doseViews[i].setTextColor(ContextCompat.getColor(parent.getContext(), R.color.TextColor));
            calendarHolder.doseViews[i].setTextSize(Utils.getTextSize(20, isFillScreen));
            calendarHolder.doseViews[i].setMaxLines(2);
            calendarHolder.doseViews[i].setEllipsize(TextUtils.TruncateAt.END);
            calendarHolder.doseViews[i].setCompoundDrawablePadding(margin >> 1);

            rootView.addView(calendarHolder.doseViews[i]);
        }


        calendarHolder.historyRecycler.setHasFixedSize(true);
        // Seven columns line up the day cells with the seven weekday headers above.
        calendarHolder.historyRecycler.setLayoutManager(new GridLayoutManager(parent.getContext(), 7, RecyclerView.VERTICAL, false));
        calendarHolder.historyRecycler.setItemAnimator(new DefaultItemAnimator());
        // Uses the field set in onAttachedToRecyclerView, so holders are created only after
        // attachment.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return calendarHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CalendarHolder calendarHolder = (CalendarHolder) holder;
        Resources resources = calendarHolder.itemView.getResources();

        // Index 0 is Sunday and uses the week_7 string; indexes 1 to 6 map to week_1 through
        // week_6.
        for (int i = 0; i < calendarHolder.dayViews.length; i++) {
            switch (i) {
                case 0://Sunday

                    calendarHolder.dayViews[i].setText(resources.getString(R.string.common_week_7_short2));
                    break;
                case 1://Monday

                    calendarHolder.dayViews[i].setText(resources.getString(R.string.common_week_1_short2));
                    break;
                case 2://Tuesday

                    calendarHolder.dayViews[i].setText(resources.getString(R.string.common_week_2_short2));
                    break;
                case 3://Wednesday

                    calendarHolder.dayViews[i].setText(resources.getString(R.string.common_week_3_short2));
                    break;
                case 4://Thursday

                    calendarHolder.dayViews[i].setText(resources.getString(R.string.common_week_4_short2));
                    break;
                case 5://Friday

                    calendarHolder.dayViews[i].setText(resources.getString(R.string.common_week_5_short2));
                    break;
                case 6://Saturday

                    calendarHolder.dayViews[i].setText(resources.getString(R.string.common_week_6_short2));
                    break;
            }
        }

        // Records the page that was bound most recently.
        currentPosition = calendarHolder.getAdapterPosition();

        /////////////////History
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int firstdayofweek = calendar.get(Calendar.DAY_OF_WEEK) - 1;// 获得该月第一天是周几，并-1，以获得空出的格子数

        JSONArray jsonArray = new JSONArray();
        // Builds firstdayofweek blank cells followed by one cell per day. A 30-day month starting
        // on Wednesday gives DAY_OF_WEEK 4 and 3 blanks; i runs from 1 to 33, and i = 4 becomes
        // day 1.
        for (int i = 1; i < (firstdayofweek + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + 1); i++) {
            JSONObject jsonObject = new JSONObject();
            if (i > firstdayofweek) {
                try {
                    // Blank leading cells get no "day" key; the click listener uses that to ignore
                    // them.
                    jsonObject.put("day", i - firstdayofweek);

                    if (mJsonArray.length() > 0) {
                        JSONArray jsonArray2 = new JSONArray();
                        for (int j = 0; j < mJsonArray.length(); j++) {
                            JSONObject jsonObject2 = Utils.getJSONObjectInJA(mJsonArray, j);
                            // Matches history entries by string comparison of "day" and "month";
                            // month is compared with Calendar.MONTH, which is zero-based, so
                            // stored months must use the same base.
                            if (jsonObject2.getString("day").equals(Integer.toString(i - firstdayofweek)) && jsonObject2.getString("month").equals(Integer.toString(calendar.get(Calendar.MONTH)))) {
                                jsonArray2.put(jsonObject2);
                            }
                        }
                        if (jsonArray2.length() > 0) {
                            jsonObject.put("history", jsonArray2);
                        }
                    }
                } catch (Exception e) {
                }
            }

            jsonArray.put(jsonObject);
        }

        // A new inner adapter is created on each bind, so the grid always reflects the current
        // calendar and mJsonArray.
        CustomRecyclerAdapter calendarAdapter = new CalendarAdapter(calendarHolder.itemView.getContext());
        calendarAdapter.setJSONArray(jsonArray);
        calendarHolder.historyRecycler.setAdapter(calendarAdapter);


        /////////////////DoseAdherence
        calendarHolder.adherenceView.setText(resources.getString(R.string.home_adherence, String.valueOf(doseAdherence)));


        /////////////////DoseViews
        calendarHolder.doseViews[0].setText(resources.getString(R.string.common_dose_taken));
        calendarHolder.doseViews[1].setText(resources.getString(R.string.common_dose_missed));
        calendarHolder.doseViews[2].setText(resources.getString(R.string.common_dose_skipped));
        calendarHolder.doseViews[3].setText(resources.getString(R.string.history_no_dose));

        // Size of the square legend swatches; the same value is used as both radii for the
        // rounding.
        final int size = resources.getDimensionPixelSize(R.dimen.dip25);

        Drawable background_0 = Global.getTouchBackground(calendarHolder.itemView.getContext(),
                new int[]{R.color.GrayAlphaAA, R.color.ThemeColor, R.color.ThemeColor, R.color.ThemeColor},
                Global.getRoundRadius(size, size),
                ContextCompat.getColorStateList(calendarHolder.itemView.getContext(), R.color.ColorControlNormal),
                null);
        // setCompoundDrawables uses the drawable's own bounds, so each swatch must be given bounds
        // or it draws with no size.
        background_0.setBounds(0, 0, size, size);
        calendarHolder.doseViews[0].setCompoundDrawables(background_0, null, null, null);

        Drawable background_1 = Global.getTouchBackground(calendarHolder.itemView.getContext(),
                new int[]{R.color.GrayAlphaAA, R.color.ThemeColorExpired, R.color.ThemeColorExpired, R.color.ThemeColorExpired},
                Global.getRoundRadius(size, size),
                ContextCompat.getColorStateList(calendarHolder.itemView.getContext(), R.color.ColorControlNormal),
                null);
        background_1.setBounds(0, 0, size, size);
        calendarHolder.doseViews[1].setCompoundDrawables(background_1, null, null, null);

        Drawable background_2 = Global.getTouchBackground(calendarHolder.itemView.getContext(),
                new int[]{R.color.GrayAlphaAA, R.color.ThemeColorAlarm, R.color.ThemeColorAlarm, R.color.ThemeColorAlarm},
                Global.getRoundRadius(size, size),
                ContextCompat.getColorStateList(calendarHolder.itemView.getContext(), R.color.ColorControlNormal),
                null);
        background_2.setBounds(0, 0, size, size);
        calendarHolder.doseViews[2].setCompoundDrawables(background_2, null, null, null);

        Drawable background_3 = Global.getTouchBackground(calendarHolder.itemView.getContext(),
                new int[]{R.color.GrayAlphaAA, R.color.GrayD5, R.color.GrayD5, R.color.GrayD5},
                Global.getRoundRadius(size, size),
                ContextCompat.getColorStateList(calendarHolder.itemView.getContext(), R.color.ColorControlNormal),
                null);
        background_3.setBounds(0, 0, size, size);
        calendarHolder.doseViews[3].setCompoundDrawables(background_3, null, null, null);


        calendarAdapter.setOnItemClickListener(new CustomRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CustomRecyclerAdapter adapter, RecyclerView.ViewHolder viewHolder, String action, int position) {
                // Leading blank cells have no "day", so optString returns an empty string and the
                // tap is dropped.
                if (TextUtils.isEmpty(Utils.getJSONObjectInJA(adapter.getJSONArray(), position).optString("day"))) {
                    return;
                }

                // what carries the tapped cell index and obj carries the inner adapter so that the
                // receiving handler can read that cell's JSON.
                Message message = Message.obtain();
                message.what = position;
                message.obj = adapter;
                mHandler.sendMessage(message);
            }
        });
    }


    public void setInitPosition(int initPosition) {
        this.initPosition = initPosition;
        // Only takes effect before the first bind; after that, onBindViewHolder owns
        // currentPosition.
        if (currentPosition == -1) {
            currentPosition = initPosition;
        }
    }

    public void setCalendar(Calendar calendar) {
        // Only stores the calendar; nothing is redrawn until the next bind.
        this.calendar = calendar;
        final int mMonth = calendar.get(Calendar.MONTH);
        final int mYear = calendar.get(Calendar.YEAR);
    }

    public void resetCalendar(Calendar calendar) {
        // Unlike setInitPosition, this always moves currentPosition back to the initial page.
        currentPosition = initPosition;

        this.calendar = calendar;
        int mMonth = calendar.get(Calendar.MONTH);
        int mYear = calendar.get(Calendar.YEAR);

        // Before attachment the new calendar is stored but there is no scroll or refresh; the next
        // bind picks it up.
        if (null != recyclerView) {
            recyclerView.scrollToPosition(initPosition);

            notifyDataSetChanged();
        }
    }

    public void scrollToInitPosition() {
        if (null != recyclerView) {
            recyclerView.scrollToPosition(initPosition);
        }
    }

    public class CalendarHolder extends CustomRecyclerAdapter.ViewHolder {

        /**
         * Weekday header cells, one per column of the grid.
         */
        public TextView[] dayViews = new TextView[7];

        public RecyclerView historyRecycler;

        public TextView adherenceView;

        /**
         * Legend items in order taken, missed, skipped, no dose; the bind code relies on exactly
         * four.
         */
        public TextView[] doseViews = new TextView[4];

        public CalendarHolder(View itemView) {
            super(itemView);
        }
    }
}
