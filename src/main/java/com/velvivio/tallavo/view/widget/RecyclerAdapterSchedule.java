/*
 * Renders a flat JSON array of schedule entries as cards grouped by device, with a header on the
 * first row of each device's run and an add button on its last. Every add, update or remove
 * through the inherited array mutators is followed by sortAndRefreshItems, which reorders the
 * shared mJsonArray and rebinds every position. onCreateViewHolder builds each row's view tree in
 * code, and onBindViewHolder decides from the neighbouring entries which parts to show. While
 * binding, it also builds weekdayUnionByDeviceId, a per-device list of the weekdays already
 * scheduled, which dims the add button once all seven days are taken.
 */
package com.velvivio.tallavo.view.widget;

import android.content.Context;
import android.content.res.Resources;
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
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items are JSONObjects held in the inherited mJsonArray, and an empty object is shown as the add
 * row. Click events go to the inherited mOnItemClickListener with a string tag naming the view
 * that was tapped.
 */
public class RecyclerAdapterSchedule extends CustomRecyclerAdapter{

    /**
     * Filled once in the constructor and then read for the screen-size check, the divider height
     * and the stroke background. If no WindowManager is available, its fields stay at their
     * initial zeros.
     */
    public final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Maps a device id to a comma-joined list of weekday digits. onBindViewHolder adds to it row
     * by row, and refreshWeekdayUnionFormDeviceId rebuilds it from the whole array.
     */
    public Map<String, String> weekdayUnionByDeviceId;

    /**
     * Each of the six mutator overrides lets the parent change the array first and then re-sorts
     * it, so no change leaves the entries out of order.
     */
    @Override
    public void addItemInJSONArray(Object object, int positionStart) {
        super.addItemInJSONArray(object, positionStart);

        sortAndRefreshItems();
    }

    @Override
    public void updateItemFormJSONArray(Object object, int position) {
        super.updateItemFormJSONArray(object, position);

        sortAndRefreshItems();
    }

    @Override
    public void updateRangeItemFormJSONArray(JSONArray jsonArray, int positionStart) {
        super.updateRangeItemFormJSONArray(jsonArray, positionStart);

        sortAndRefreshItems();
    }

    @Override
    public void addRangeItemInJSONArray(JSONArray jsonArray, int positionStart) {
        super.addRangeItemInJSONArray(jsonArray, positionStart);

        sortAndRefreshItems();
    }

    @Override
    public void removeItemFromJSONArray(int position) {
        super.removeItemFromJSONArray(position);

        sortAndRefreshItems();
    }

    @Override
    public void removeRangeItemFromJSONArray(int positionStart, int itemCount) {
        super.removeRangeItemFromJSONArray(positionStart, itemCount);

        sortAndRefreshItems();
    }

    /**
     * Grouping in onBindViewHolder only compares a row with its immediate neighbours, so entries
     * for one device must sit next to each other. The sort works in place on the array the adapter
     * reads from.
     */
    public final void sortAndRefreshItems() {
        StorageInteractor.getInstance().sortScheduleByDeviceIdAndScheduleTime(mJsonArray);
        // Every position is rebound rather than just the changed one, because sorting can move
        // entries and a row's header, divider and add button depend on the rows beside it.
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i);
        }
    }

    public RecyclerAdapterSchedule(Context context) {
        super(context);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the metrics stay zeroed, so the divider height later computes to
        // 0 pixels.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
        weekdayUnionByDeviceId = new HashMap<>();
    }

    /**
     * Builds one row as a RelativeLayout root. It holds the header text, an info icon aligned to
     * the end and a lower block below the header. The lower block holds two label rows on the
     * start side, a value column beside each label, a themed divider and the add button. All rows
     * get every view, and onBindViewHolder hides the parts a row does not need.
     */
    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Resources resources = parent.getContext().getResources();
        // When true, the text sizes and the row height use the larger values.
        boolean isFullHD = DisplayUtils.isFillScreen(displayMetrics, 480);
        int dip16 = resources.getDimensionPixelSize(R.dimen.dip16);

        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout layout_top = new RelativeLayout(parent.getContext());
        layout_top.setBackground(ContextCompat.getDrawable(parent.getContext(),
                Utils.getAttributeResource(parent.getContext(),
                        android.R.attr.selectableItemBackground,
                        R.drawable.selector_background_btn_rect_none_light_corners3)));
        layout_top.setLayoutParams(layoutParams);
        layout_top.setPaddingRelative(dip16, 0, dip16, 0);

        // The holder's arrays are filled in by the loops below, so index 0 is the time row and
        // index 1 is the weekday row.
        ScheduleViewHolder viewHolder = new ScheduleViewHolder(layout_top);
        float textSizeTitle = Utils.getTextSize(29.0F, isFullHD);
        float textSize = Utils.getTextSize(16.0F, isFullHD);

        // Fixed height for each label and value row, in pixels. The header is 30 pixels taller
        // than this.
        int rowHeight = isFullHD
                ? resources.getDimensionPixelSize(R.dimen.dip48)
                : resources.getDimensionPixelSize(R.dimen.dip40);
        int headerExtraHeight = 30;

        //------------------------------------- layoutHeader -----------------------------------------
        RelativeLayout.LayoutParams layoutParams_textViewHeader = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight + headerExtraHeight);
        layoutParams_textViewHeader.addRule(RelativeLayout.ALIGN_PARENT_START);
        viewHolder.headerView = new TextView(parent.getContext());
        viewHolder.headerView.setId(View.generateViewId());
        viewHolder.headerView.setLayoutParams(layoutParams_textViewHeader);
        viewHolder.headerView.setGravity(Gravity.CENTER_VERTICAL);
        viewHolder.headerView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.White));
        viewHolder.headerView.setTextSize(textSizeTitle);
        viewHolder.headerView.setSingleLine(true);
        viewHolder.headerView.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.headerView.setPaddingRelative(dip16, 0, 0, 0);
        layout_top.addView(viewHolder.headerView);

        // Matches the parent's width with the image scaled to the end, so the icon sits at the end
        // edge of the header band.
        RelativeLayout.LayoutParams layoutParams_imageViewInfo = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        layoutParams_imageViewInfo.addRule(RelativeLayout.ALIGN_PARENT_END);
        ImageView imageViewInfo = new ImageView(parent.getContext());
        imageViewInfo.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.circle_info));
        imageViewInfo.setId(View.generateViewId());
        imageViewInfo.setPaddingRelative(0, 5 * 5, dip16, 0);
        imageViewInfo.setScaleType(ImageView.ScaleType.FIT_END);
        imageViewInfo.setLayoutParams(layoutParams_imageViewInfo);
        layout_top.addView(imageViewInfo);

        // Anchoring below the header's id keeps the detail rows under it. When the header is GONE,
        // RelativeLayout lets them take its place.
        RelativeLayout.LayoutParams layoutParams_bottom = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_bottom.addRule(RelativeLayout.BELOW, viewHolder.headerView.getId());
        RelativeLayout layout_bottom = new RelativeLayout(parent.getContext());
        layout_bottom.setLayoutParams(layoutParams_bottom);
        layout_top.addView(layout_bottom);

        //------------------------------------- topLayout --------------------------------------------
        for (int i = 0; i < viewHolder.leftLabels.length; i++) {
            // Each label after the first is placed below the previous label by id, so each label's
            // id must be set before the next pass of the loop.
            RelativeLayout.LayoutParams layoutParams_texViewLeft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            layoutParams_texViewLeft.addRule(RelativeLayout.ALIGN_PARENT_START);
            if (i > 0) {
                layoutParams_texViewLeft.addRule(RelativeLayout.BELOW, viewHolder.leftLabels[i - 1].getId());
            }
            layoutParams_texViewLeft.setMarginStart(dip16);
            viewHolder.leftLabels[i] = new TextView(parent.getContext());
            // The first two rows get fixed resource ids instead of generated ones, so each can be
            // found by the same id in every row.
            if (i == 0) {
                viewHolder.leftLabels[i].setId(R.id.topLayoutLeftView);
            } else if (i == 1) {
                viewHolder.leftLabels[i].setId(R.id.bottomLayoutLeftView);
            } else {
                viewHolder.rightValues[i].setId(View.generateViewId());
            }
            viewHolder.leftLabels[i].setLayoutParams(layoutParams_texViewLeft);
            viewHolder.leftLabels[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            viewHolder.leftLabels[i].setTextColor(Global.getTouchColorStateList(parent.getContext(), new int[]{R.color.GrayAlphaAA, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor}));
            viewHolder.leftLabels[i].setTextSize(textSize);
            viewHolder.leftLabels[i].setSingleLine(true);
            viewHolder.leftLabels[i].setEllipsize(TextUtils.TruncateAt.END);
            layout_bottom.addView(viewHolder.leftLabels[i]);
        }
        // This loop runs after the label loop because each value is placed END_OF the label with
        // the same index, which needs that label's id to exist.
        for (int i = 0; i < viewHolder.rightValues.length; i++) {
            RelativeLayout.LayoutParams layoutParams_texViewRight = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            layoutParams_texViewRight.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams_texViewRight.addRule(RelativeLayout.END_OF, viewHolder.leftLabels[i].getId());
            if (i > 0) {
                layoutParams_texViewRight.addRule(RelativeLayout.BELOW, viewHolder.rightValues[i - 1].getId());
            }
            layoutParams_texViewRight.setMarginStart(dip16);
            layoutParams_texViewRight.setMarginEnd(dip16);
            viewHolder.rightValues[i] = new TextView(parent.getContext());
            // These are fixed ids for the same reason as the labels. A value row with index i > 0
            // also stacks below the value at i - 1.
            if (i == 0) {
                viewHolder.rightValues[i].setId(R.id.topLayoutRightView);
            } else if (i == 1) {
                viewHolder.rightValues[i].setId(R.id.bottomLayoutRightView);
            } else {
                viewHolder.rightValues[i].setId(View.generateViewId());
            }
            viewHolder.rightValues[i].setLayoutParams(layoutParams_texViewRight);
            viewHolder.rightValues[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            viewHolder.rightValues[i].setTextColor(Global.getTouchColorStateList(parent.getContext(), new int[]{R.color.GrayAlphaAA, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor}));
            viewHolder.rightValues[i].setTextSize(textSize);
            viewHolder.rightValues[i].setMaxLines(2);
            viewHolder.rightValues[i].setEllipsize(TextUtils.TruncateAt.END);
            layout_bottom.addView(viewHolder.rightValues[i]);
        }

        // Gives about 1.5 dp, truncated to whole pixels. At density 3.0 this is 4.5, so 4 px.
        int dividerHeight = (int) (displayMetrics.density * 1.5f);
        RelativeLayout.LayoutParams layoutParams_divider = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
        layoutParams_divider.addRule(RelativeLayout.BELOW,
                viewHolder.leftLabels[viewHolder.leftLabels.length - 1].getId());
        viewHolder.divider = new View(parent.getContext());
        viewHolder.divider.setId(View.generateViewId());
        viewHolder.divider.setBackground(ContextCompat.getDrawable(parent.getContext(), R.color.ThemeColor));
        viewHolder.divider.setLayoutParams(layoutParams_divider);
        layout_bottom.addView(viewHolder.divider);

        // Resolves the same dimension choice as rowHeight above.
        int addButtonHeight = isFullHD
                ? resources.getDimensionPixelSize(R.dimen.dip48)
                : resources.getDimensionPixelSize(R.dimen.dip40);

        // Placed below the divider. When the divider is GONE, RelativeLayout moves the button up
        // to where the divider would be.
        RelativeLayout.LayoutParams layoutParams_buttonBottom = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, addButtonHeight);
        layoutParams_buttonBottom.addRule(RelativeLayout.BELOW, viewHolder.divider.getId());
        viewHolder.addButton = new TextView(parent.getContext());
        viewHolder.addButton.setId(View.generateViewId());
        viewHolder.addButton.setBackground(ContextCompat.getDrawable(parent.getContext(),
                Utils.getAttributeResource(parent.getContext(),
                        android.R.attr.selectableItemBackground,
                        R.drawable.selector_background_btn_rect_none_light_corners3)));
        viewHolder.addButton.setLayoutParams(layoutParams_buttonBottom);
        viewHolder.addButton.setPaddingRelative(dip16, 0, dip16, 0);
        viewHolder.addButton.setGravity(Gravity.CENTER_VERTICAL);
        viewHolder.addButton.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.ThemeColor));
        viewHolder.addButton.setTextSize(textSize);
        viewHolder.addButton.setSingleLine(true);
        viewHolder.addButton.setEllipsize(TextUtils.TruncateAt.END);
        layout_bottom.addView(viewHolder.addButton);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns ScheduleViewHolder.
        final ScheduleViewHolder viewHolder = (ScheduleViewHolder)holder;
        Resources resources = viewHolder.itemView.getResources();
        int dip16 = resources.getDimensionPixelSize(R.dimen.dip16);

        // The entry is fetched by adapter position, which lines up with the sorted array because
        // every change is followed by a re-sort.
        JSONObject jsonObject = Utils.getJSONObjectInJA(mJsonArray, position);
        StorageInteractor interactor = StorageInteractor.getInstance();
        // The period drives three things below: value 1 marks all seven days in the union and
        // shows the everyday text, and value 0 prefixes the once text. Any other value leaves the
        // weekday text as built from the digits.
        int scheduleTimePeriod = interactor.optIntPeriod(jsonObject);
        long dateForCountDown = ScheduleService.Companion.findTime(null,
                scheduleTimePeriod,
                interactor.optWeekday(jsonObject),
                interactor.optScheduleTime(jsonObject),
                0);
        // The next fire time comes from findTime, and only the first string of the display pair is
        // shown in the time row.
        String timeForDisplay = Global.getScheduleTimeAndDateForDisplay(viewHolder.itemView.getContext(), dateForCountDown, 0)[0];

        // The weekday digits are shifted from GMT to the device's default zone, using the fire
        // time, before they are shown or added to the union.
        TimeZone closeTZ = TimeZone.getTimeZone("GMT+00:00");
        TimeZone userTZ = TimeZone.getDefault();
        String weekdayText = ScheduleService.Companion.getWeekdayOffsetByTimeZone(dateForCountDown,
                closeTZ,
                userTZ,
                interactor.optWeekday(jsonObject));

        String deviceId = interactor.optDeviceId(jsonObject);
        // An everyday entry replaces the device's union with all seven digits. Otherwise, a
        // non-empty weekday string is combined into the device's existing union or starts a new
        // one. Because this runs on every bind, the union depends on which rows have been bound;
        // refreshWeekdayUnionFormDeviceId rebuilds it from the whole array.
        if (scheduleTimePeriod == 1) {
            weekdayUnionByDeviceId.put(deviceId, "1,2,3,4,5,6,0");
        } else if (!TextUtils.isEmpty(weekdayText)) {
            if (weekdayUnionByDeviceId.containsKey(deviceId)) {
                weekdayUnionByDeviceId.put(deviceId, Utils.getStringSymbolCombine(weekdayUnionByDeviceId.get(deviceId), weekdayText, ",", false));
            } else {
                weekdayUnionByDeviceId.put(deviceId, weekdayText);
            }
        }

        ((ViewGroup) viewHolder.headerView.getParent()).setPaddingRelative(dip16, 0, dip16, position == getItemCount() - 1 ? dip16 : 0);

        // Short-circuit order matters in both tests below: a check for the first or last position
        // comes first, so the neighbour lookup never reads index -1 or an index equal to the item
        // count.
        boolean needShowHeader;
        boolean needShowAddButton;
        // The header shows on the first row of each run of entries with the same device id.
        if ((position == 0) || !deviceId.equals(interactor.optDeviceId(Utils.getJSONObjectInJA(mJsonArray, position - 1)))) {
            needShowHeader = true;
        } else {
            needShowHeader = false;
        }

        // The add button, the divider and the bottom margin belong to the last row of each device
        // run.
        if ((position == getItemCount() - 1) || !deviceId.equals(interactor.optDeviceId(Utils.getJSONObjectInJA(mJsonArray, position + 1)))) {
            needShowAddButton = true;
        }else{
            needShowAddButton = false;
        }
        // The flag decides whether the time and weekday rows are shown and whether the row is
        // enabled.
        boolean hasTimeValue = interactor.hasScheduleTimeValue(jsonObject);

        if(needShowHeader) {
            viewHolder.headerView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.headerView.setVisibility(View.GONE);
        }
        // The divider only separates real schedule rows from the add button. An entry without a
        // time value shows the button without a line above it.
        if(needShowAddButton) {
            if(hasTimeValue){
                viewHolder.divider.setVisibility(View.VISIBLE);
            }else{
                viewHolder.divider.setVisibility(View.GONE);
            }
            viewHolder.addButton.setVisibility(View.VISIBLE);

            // The button is dimmed when the union holds at least seven digits once commas are
            // removed, for example "1,2,3,4,5,6,0" gives 7. It is also dimmed when the entry is
            // the empty placeholder object.
            String weekdayUnion = weekdayUnionByDeviceId.get(deviceId);
            if((weekdayUnion != null && weekdayUnion.replace(",", "").length() >= 7)
                    || jsonObject.length() <= 0){
                viewHolder.addButton.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.ThemeColorAlpha33));
            }else{
                viewHolder.addButton.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.ThemeColor));
            }

            // The cast holds because onCreateViewHolder gives every item root
            // RecyclerView.LayoutParams. The margin is set both ways on every bind because holders
            // are reused across rows.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
            layoutParams.bottomMargin = dip16;
            viewHolder.itemView.setLayoutParams(layoutParams);
        }else{
            viewHolder.divider.setVisibility(View.GONE);
            viewHolder.addButton.setVisibility(View.GONE);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            viewHolder.itemView.setLayoutParams(layoutParams);
        }

        // Rows without a time value are disabled and lose both detail rows, which leaves only the
        // header and possibly the add button.
        if(hasTimeValue){
            viewHolder.itemView.setEnabled(true);
            viewHolder.leftLabels[0].setVisibility(View.VISIBLE);
            viewHolder.leftLabels[1].setVisibility(View.VISIBLE);
            viewHolder.rightValues[0].setVisibility(View.VISIBLE);
            viewHolder.rightValues[1].setVisibility(View.VISIBLE);
        }else{
            viewHolder.itemView.setEnabled(false);
            viewHolder.leftLabels[0].setVisibility(View.GONE);
            viewHolder.leftLabels[1].setVisibility(View.GONE);
            viewHolder.rightValues[0].setVisibility(View.GONE);
            viewHolder.rightValues[1].setVisibility(View.GONE);
        }

        // Each digit is replaced with a space and its short day name, with 0 standing for the
        // seventh day. The leading space is then trimmed, so "1,3" becomes the first and third
        // short names separated by commas.
        if (!TextUtils.isEmpty(weekdayText)){
            weekdayText = weekdayText.replace("1", new StringBuilder(" ")
                    .append(resources.getString(R.string.common_week_1_short)).toString())
                    .replace("2", new StringBuilder(" ")
                            .append(resources.getString(R.string.common_week_2_short)).toString())
                    .replace("3", new StringBuilder(" ")
                            .append(resources.getString(R.string.common_week_3_short)).toString())
                    .replace("4", new StringBuilder(" ")
                            .append(resources.getString(R.string.common_week_4_short)).toString())
                    .replace("5", new StringBuilder(" ")
                            .append(resources.getString(R.string.common_week_5_short)).toString())
                    .replace("6", new StringBuilder(" ")
                            .append(resources.getString(R.string.common_week_6_short)).toString())
                    .replace("0", new StringBuilder(" ")
                            .append(resources.getString(R.string.common_week_7_short)).toString()).trim();
        }

        switch (scheduleTimePeriod) {
            case 0:
                weekdayText = resources.getString(R.string.schedule_period_once) + " " + weekdayText;
                break;
            case 1:
                weekdayText = resources.getString(R.string.schedule_period_everyday);
                break;
        }

        // An empty object stands for the add-tallavo row rather than a real schedule.
        if (jsonObject.length() == 0) {
            // The header shows the add text for the placeholder entry and the device's name for
            // real entries. Only the first row of each run is visible.
            viewHolder.headerView.setText(resources.getString(R.string.tallavo_add));
        } else {
            viewHolder.headerView.setText(interactor.optScheduleDeviceName(jsonObject));
        }

        viewHolder.headerView.setBackgroundResource(R.drawable.reminder_device_header_top_green_solid_round_corner);

        // The labels and button text are set on every bind, even when hidden, so a reused holder
        // never keeps another row's values.
        viewHolder.leftLabels[0].setText(resources.getString(R.string.schedule_time));
        viewHolder.leftLabels[1].setText(resources.getString(R.string.schedule_every));
        viewHolder.rightValues[0].setText(timeForDisplay);
        viewHolder.rightValues[1].setText(weekdayText);
        viewHolder.addButton.setText(resources.getString(R.string.schedule_add));

        ((ViewGroup) viewHolder.leftLabels[0].getParent()).setBackground(Global.getStrokeStyleBackground(viewHolder.itemView.getContext(), displayMetrics,
                false, needShowAddButton));

        // The listeners are replaced on each bind. They read getAdapterPosition at click time, so
        // they report the row's current position, which can be RecyclerView.NO_POSITION while the
        // row is being removed.
        viewHolder.headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onItemClick(RecyclerAdapterSchedule.this, viewHolder, "textViewHeader", viewHolder.getAdapterPosition());
            }
        });
        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onItemClick(RecyclerAdapterSchedule.this, viewHolder, "textViewAdd", viewHolder.getAdapterPosition());
            }
        });
    }

    /**
     * A null array counts as empty, so nothing is drawn until data is set.
     */
    @Override
    public int getItemCount() {
        return mJsonArray == null ? 0 : mJsonArray.length();
    }

    /**
     * Returns the index of the first entry that has a schedule time value, or -1 when none does.
     * Entries that are not JSONObjects are skipped.
     */
    public int getRealItemPosition(){
        StorageInteractor interactor = StorageInteractor.getInstance();
        int itemCount = mJsonArray.length();
        for (int i = 0; i < itemCount; i++){
            JSONObject jsonObject = mJsonArray.optJSONObject(i);
            if(jsonObject != null && interactor.hasScheduleTimeValue(jsonObject)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds direct references to the views built in onCreateViewHolder, so binding never has to
     * search the view tree.
     */
    public class ScheduleViewHolder extends CustomRecyclerAdapter.ViewHolder {
        /**
         * Both arrays have length 2, and their elements stay null until onCreateViewHolder fills
         * them.
         */
        public TextView[] leftLabels = new TextView[2];
        public TextView[] rightValues = new TextView[2];
        public TextView headerView;
        public View divider;
        public TextView addButton;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Returns null for a device id that has no union yet.
     */
    public String getWeekdayUnionFormDeviceId(String deviceId){
        return weekdayUnionByDeviceId.get(deviceId);
    }

    /**
     * Unlike the step-by-step updates in onBindViewHolder, this clears the map and rebuilds every
     * device's union from the whole current array in one pass.
     */
    public void refreshWeekdayUnionFormDeviceId(){
        weekdayUnionByDeviceId.clear();
        StorageInteractor.getInstance().weekdayUnionToMapFormDeviceId(mJsonArray, weekdayUnionByDeviceId);
    }
}
