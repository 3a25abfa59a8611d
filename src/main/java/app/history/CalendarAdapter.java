/*
 * Builds the cells of a seven-column day grid in code and colors each day from its history
 * entries. The constructor fills the display metrics that size the cells and text.
 * onAttachedToRecyclerView keeps the RecyclerView, whose margins createDayViewHolder reads, so
 * holders can only be built after attachment. Binding hides the marker and then picks one of three
 * looks: blank for cells without a day label, a status color for days with a history key, and gray
 * for labeled days without one.
 */
package app.history;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calendar grid of days. Each item is a JSON object with a {@code "day"} label and an optional
 * {@code "history"} array whose entries carry {@code status} and {@code is_status_changed}.
 */
public class CalendarAdapter extends CustomRecyclerAdapter {

    /**
     * Filled once in the constructor. If no WindowManager is returned, it stays all zero, which
     * gives zero-sized cells and padding.
     */
    public final DisplayMetrics metrics = new DisplayMetrics();
    public RecyclerView recyclerView;

    public CalendarAdapter(Context context) {
        super(context);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null)
            wm.getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    /**
     * Both creation paths return the same day holder and ignore viewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDayViewHolder(parent);
    }

    @Override
    public ViewHolder onCreateRowViewHolder(ViewGroup parent, int viewType) {
        return createDayViewHolder(parent);
    }
    /**
     * Day cells are square: the side is a seventh of the RecyclerView's width without its margins
     * and the cell paddings. A small marker sits in the top-right corner.
     */
    public DayViewHolder createDayViewHolder(ViewGroup parent) {
        final boolean isCompareViewSize = DisplayUtils.isFillScreen(metrics, 480);
        // Two density-independent pixels, which is 6 px at a density of 3.
        final int dipPadding2 = (int)(2 * metrics.density);
        final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);

        RelativeLayout cellLayout = new RelativeLayout(parent.getContext());
        cellLayout.setBackground(ContextCompat.getDrawable(parent.getContext(), Utils.getAttributeResource(
                parent.getContext(),
                android.R.attr.selectableItemBackground,
                R.drawable.selector_background_btn_rect_none_light_corners3
        )));
        cellLayout.setLayoutParams(layoutParams);
        cellLayout.setPaddingRelative(dipPadding2, dipPadding2, dipPadding2, dipPadding2);

        DayViewHolder newHolder = new DayViewHolder(cellLayout);

        // The cast expects the RecyclerView to sit in a RelativeLayout. recyclerView stays null
        // until the adapter has been attached.
        RelativeLayout.LayoutParams rlayoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        // Seven cells across, each losing 2dp of padding on both sides. The display width is used
        // here, not the RecyclerView's own width. Example: 1080 px wide, density 3 and 24 px side
        // margins give (1080 - 84 - 48) / 7 = 135, rounded down.
        int size = (metrics.widthPixels - (dipPadding2 * 2 * 7) - rlayoutParams.leftMargin - rlayoutParams.rightMargin) / 7;

        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(size, size);

        newHolder.dayText = new TextView(parent.getContext());
        newHolder.dayText.setLayoutParams(textLayoutParams);
        newHolder.dayText.setGravity(Gravity.CENTER);
        newHolder.dayText.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.ColorControlNormal));
        newHolder.dayText.setTextSize(Utils.getTextSize(19.0F, isCompareViewSize));

        cellLayout.addView(newHolder.dayText);

        // The marker side is a sixth of the cell side, so 22 px for a 135 px cell.
        RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(size / 6, size / 6);

        // These margins are raw pixels, not scaled by density. For size 135, the left margin is
        // 135 - 22 - 10 = 103, which leaves the marker 10 px from the right and 10 px from the
        // top.
        newLayoutParams.setMargins(size - (size / 6) - 10, 10, 10, 0);

        newHolder.changedMarker = new ImageView(parent.getContext());
        newHolder.changedMarker.setBackgroundResource(R.drawable.history_calendar_changed_blue_circle);
        newHolder.changedMarker.setLayoutParams(newLayoutParams);

        cellLayout.addView(newHolder.changedMarker);

        return newHolder;
    }

    @Override
    public int getItemCount() {
        // mJsonArray comes from the base adapter, and null counts as no items.
        return mJsonArray == null ? 0 : mJsonArray.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        final DayViewHolder mHolder = (DayViewHolder)holder;
        final JSONObject jsonObject = Utils.getJSONObjectInJA(mJsonArray, index);
        final JSONArray historyEntries = Utils.getJSONArrayInJO(jsonObject, "history");

        boolean isStatusChanged;
        int uiCode;

        // Holders are reused, so the marker is hidden first and shown again only for a changed
        // day.
        mHolder.changedMarker.setVisibility(View.GONE);

        // An empty or missing day label makes a blank cell. Both backgrounds are cleared so that
        // no color from a reused holder shows.
        if (TextUtils.isEmpty(jsonObject.optString("day"))) {
            mHolder.itemView.setBackground(null);
            mHolder.dayText.setBackground(null);
        } else if (jsonObject.has("history")) {
            isStatusChanged = false;
            uiCode = -1;

            // Status 1 outranks status 2, which outranks any other status (0).
            for (int nIndex = 0; nIndex < historyEntries.length(); nIndex++) {
                final JSONObject jsonIteObject = Utils.getJSONObjectInJA(historyEntries, nIndex);

                // A single changed entry anywhere in the history is enough to show the marker.
                if (jsonIteObject.optBoolean("is_status_changed"))
                    isStatusChanged = true;

                // Example: statuses 0, 2, 1 move uiCode through 0, 2 and 1. Statuses 2, 0 leave it
                // at 2. An empty history array leaves it at -1, which takes the green branch just
                // like status 0.
                if (jsonIteObject.optInt("status") == 1)
                    uiCode = 1;
                else if (jsonIteObject.optInt("status") == 2) {
                    if (uiCode != 1)
                        uiCode = 2;
                }
                else if ((uiCode != 1) && (uiCode != 2))
                    uiCode = 0;
            }

            if (uiCode == 1) {
                mHolder.dayText.setBackground(Global.getTouchBackground(
                        mHolder.itemView.getContext(),
                        new int[] { R.color.GrayAlphaAA, R.color.ThemeColorExpired, R.color.ThemeColorExpired, R.color.ThemeColorExpired },
                        Global.getRoundNarrowRadius(metrics),
                        ContextCompat.getColorStateList(mHolder.itemView.getContext(), R.color.ColorControlNormal),
                        null
                ));
            } else if (uiCode == 2) {
                mHolder.dayText.setBackground(Global.getTouchBackground(
                        mHolder.itemView.getContext(),
                        new int[] { R.color.GrayAlphaAA, R.color.ThemeColorAlarm, R.color.ThemeColorAlarm, R.color.ThemeColorAlarm },
                        Global.getRoundNarrowRadius(metrics),
                        ContextCompat.getColorStateList(mHolder.itemView.getContext(), R.color.ColorControlNormal),
                        null
                ));
            } else {
                mHolder.dayText.setBackgroundResource(R.drawable.history_calendar_green_solid_round_corner);
            }

            if (isStatusChanged)
                mHolder.changedMarker.setVisibility(View.VISIBLE);
        } else {
            // A labeled day with no history key gets the same gray in every state.
            mHolder.dayText.setBackground(Global.getTouchBackground(
                    mHolder.itemView.getContext(),
                    new int[] { R.color.GrayD5, R.color.GrayD5, R.color.GrayD5, R.color.GrayD5 },
                    Global.getRoundNarrowRadius(metrics),
                    ContextCompat.getColorStateList(mHolder.itemView.getContext(), R.color.GrayD5),
                    null
            ));
        }

        // The label is set in all three cases, and it is empty for blank cells.
        mHolder.dayText.setText(jsonObject.optString("day"));
    }

    /**
     * A day cell: the day label and the status-changed marker.
     */
    public class DayViewHolder extends ViewHolder {
        public TextView dayText;
        public ImageView changedMarker;

        public DayViewHolder(View itemView) {
            super(itemView);
        }
    }
}
