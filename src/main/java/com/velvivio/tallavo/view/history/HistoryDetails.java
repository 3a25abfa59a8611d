/*
 * Shows dose history records as a sectioned list: each record becomes one section, whose header
 * shows the taken, missed or skipped status with the scheduled and logged times, and whose rows
 * list the pills in that record. onCreate reads JSON from intent extras and builds one
 * PillHistorySection per record. With the family dose history change type, that is a single feed's
 * "dose_history"; otherwise it is a "history" array sorted by schedule_time. Tapping a pill row
 * opens SchedulePillInfo. In the self dose history type, tapping a header icon can mark a dose as
 * taken through ConnectEvent, repaint the header on success and set a refresh result code.
 */
package com.velvivio.tallavo.view.history;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillInfo;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import pyxis.uzuki.live.actionsheet.ActionSheet;
import pyxis.uzuki.live.actionsheet.config.ActionSheetConfig;
import pyxis.uzuki.live.actionsheet.listener.OnActionButtonClickListener;
import pyxis.uzuki.live.actionsheet.listener.OnDismissListener;
import pyxis.uzuki.live.actionsheet.model.ActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose behaviour is steered by the "displaytype" int extra, which is read again in
 * onBackPressed, in onCreate, in item clicks and in header icon clicks rather than being stored
 * once.
 */
public class HistoryDetails extends AppCompatActivity {

    /**
     * Filled with one section per dose history record inside onCreate before being attached to the
     * RecyclerView.
     */
    public SectionedRecyclerViewAdapter adapter;
    /**
     * This stays empty unless the dose-history-change type was opened with "feeds_object".
     */
    public String feedUuid="";

    @Override
    public void onBackPressed(){
        // With this display type the caller gets feed_uuid back, which is still empty when the screen
        // was opened with "history" rather than "feeds_object".
        if (this.getIntent().getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyDoseHistoryChange) {
            // The result intent carries only feed_uuid. setResult runs before finish so the caller
            // receives it with RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra("feed_uuid", feedUuid);
            setResult(RESULT_OK,intent);
            finish();
        }
        super.onBackPressed();
    }

    /**
     * setStatusBarColor and Context.getDrawable(int), both used in this class, are API 21 calls.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.requestOrientation(this);
        this.setContentView(R.layout.activity_history_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.common_icon_back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        // The custom toolbar layout is added centered, and the built-in action bar title is
        // switched off further down, so the heading shown is whatever toolbar_title is given.
        View mytoolbar = LayoutInflater.from(this).inflate(R.layout.layout_mytoolbar, null);
        toolbar.addView(mytoolbar, new Toolbar.LayoutParams(Gravity.CENTER));
        setSupportActionBar(toolbar);

        adapter = new SectionedRecyclerViewAdapter();

		StorageInteractor storageInteractor = StorageInteractor.getInstance();
		// Starts as an empty object so it is never null when "feeds_object" is absent; it is only
		// read in the "feeds_object" branch below.
		JSONObject history = new JSONObject();
        if (this.getIntent().hasExtra("feeds_object")) {
            history = Utils.newJSONObject(this.getIntent().getStringExtra("feeds_object"));
        }
        TextView title = findViewById(R.id.toolbar_title);

        // This display type shows a single dose history taken from one feed: either from
        // "feeds_object", which also records feedUuid, or from the "history" extra.
        if (this.getIntent().getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyDoseHistoryChange) {
            if (this.getIntent().hasExtra("feeds_object")) {
                feedUuid = storageInteractor.optFeedUUID(history);
                title.setText(storageInteractor.optFeedSenderName(history));
                JSONObject dose_history = Utils.getJSONObjectInJO(history, "dose_history");
                // An empty "dose_pill_history" selects the two-argument constructor, which swaps
                // in the no-item header layout; that section then reports zero items, so only its
                // header is drawn.
                if (Utils.getJSONArrayInJO(dose_history,"dose_pill_history").length() == 0) {
                    adapter.addSection(new PillHistorySection(dose_history, true));
                } else {
                    adapter.addSection(new PillHistorySection(dose_history));
                }
            } else {
                // Here the "history" extra holds a single feed object, whereas in the other
                // display types it holds an object wrapping a "history" array. feedUuid is left
                // empty on this path.
                JSONObject feed = Utils.newJSONObject(this.getIntent().getStringExtra("history"));
                JSONObject dose_history = Utils.getJSONObjectInJO(feed, "dose_history");
                title.setText(storageInteractor.optFeedSenderName(feed));
                if (Utils.getJSONArrayInJO(dose_history,"dose_pill_history").length() == 0) {
                    adapter.addSection(new PillHistorySection(dose_history, true));
                } else {
                    adapter.addSection(new PillHistorySection(dose_history));
                }
            }

        } else {
            title.setText(getResources().getString(R.string.history));
            // The records are ordered by their schedule_time strings before any section is added,
            // so the sections appear on screen in that order.
            JSONArray eat_histories = sortEatHistoryByScheduleTime(Utils.getJSONArrayInJO(Utils.newJSONObject(this.getIntent().getStringExtra("history")),"history"));
            for (int i = 0; i < eat_histories.length(); ++i) {
                JSONObject history_section = Utils.getJSONObjectInJA(eat_histories,i);
                // Same empty-pill check as above: for example, a record whose pill array has
                // length 0 gets a header-only section, and one with 3 pills gets a full header
                // plus 3 rows.
                if (Utils.getJSONArrayInJO(history_section,"dose_pill_history").length() == 0) {
                    adapter.addSection(new PillHistorySection(history_section,true));
                } else {
                    adapter.addSection(new PillHistorySection(history_section));
                }
            }
        }

        // Hides the built-in title so it does not overlap the centered custom toolbar view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.invalidate();
		
		int sdk = Build.VERSION.SDK_INT;
		Window window = this.getWindow();

		// The status bar is made transparent. From Android M on, the light-status-bar flag asks
		// for dark status icons; setSystemUiVisibility replaces any other flags on the decor view.
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.Transparent));
		
		if (sdk >= Build.VERSION_CODES.M) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

        RecyclerView recyclerView = findViewById(R.id.recycleview_history_details);
        // A LinearLayoutManager gives a single vertical list; the sectioned adapter interleaves
        // headers and pill rows in it.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getBaseContext()));
        recyclerView.setAdapter(adapter);

        // The toolbar back icon goes through onBackPressed, so it returns the same feed_uuid
        // result as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

	}

	/**
	 * One section per dose history record. Both constructors keep the whole record and its
	 * "dose_pill_history" array and differ only in the header layout; the boolean only serves to
	 * pick that layout.
	 */
	public class PillHistorySection extends StatelessSection {

        /**
         * The whole record is kept because header binding needs its status, times and ID, and item
         * clicks need the full pill list rather than just one pill.
         */
        public final JSONObject doseHistory;
        public final JSONArray pillHistory;

        public PillHistorySection(final JSONObject history) {
            super(new SectionParameters.Builder(R.layout.history_details_section_item)
                    .headerResourceId(R.layout.history_details_section_header)
                    .build());

            this.doseHistory = history;
            pillHistory = Utils.getJSONArrayInJO(history,"dose_pill_history");
        }

        public PillHistorySection(final JSONObject history, boolean noItems) {
            super(new SectionParameters.Builder(R.layout.history_details_section_item)
                    .headerResourceId(R.layout.history_details_section_header_noitem)
                    .build());

            this.doseHistory = history;
            pillHistory = Utils.getJSONArrayInJO(history,"dose_pill_history");
        }

        /**
         * The item count is the pill array length, so a record with no pills contributes only its
         * header to the adapter.
         */
        @Override
        public int getContentItemsTotal() {
            return pillHistory.length();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new HistoryDetails.ItemViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HistoryDetails.HeaderViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final HistoryDetails.ItemViewHolder itemHolder = (HistoryDetails.ItemViewHolder) holder;
            final StorageInteractor storageInteractor = StorageInteractor.getInstance();

            // True only for the final pill: with 3 pills, positions 0 and 1 give false and
            // position 2 gives true.
            final boolean isLast = position != getContentItemsTotal() - 1 ? false : true;
            final JSONObject currPill = Utils.getJSONObjectInJA(pillHistory,position);

            itemHolder.nameView.setText(storageInteractor.optName(currPill));
            itemHolder.countView.setText(storageInteractor.optAmount(currPill));

            // The last row gets the footer drawable that closes the section. Other rows get back
            // the background saved in the holder, because a recycled holder may still carry the
            // footer from an earlier binding.
            if (isLast) {
                itemHolder.itemView.setBackground(HistoryDetails.this.getDrawable(R.drawable.history_details_footer));
            } else {
                itemHolder.itemView.setBackground(itemHolder.defaultBackground);
            }

            itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar is shared with SchedulePillInfo under the transition name
                    // "toolbar" for a scene transition.
                    Pair<View,String> toolbarPair = Pair.<View,String>create(findViewById(R.id.toolbar), "toolbar");
                    Bundle transitionBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(HistoryDetails.this, toolbarPair).toBundle();
                    Intent intent = new Intent(HistoryDetails.this, SchedulePillInfo.class);
                    try {
                        // The whole pill list of this record is sent as "schedule", built by
                        // putSchedulePills, and "pill_id" picks out the tapped pill within it. If
                        // building the list throws, "schedule" is simply omitted and the activity
                        // still starts.
                        intent.putExtra("schedule", storageInteractor.putSchedulePills(new JSONObject(),Utils.getJSONArrayInJO(doseHistory,"dose_pill_history")).toString());
                    } catch (Exception e) {
                    }
                    intent.putExtra("pill_id", storageInteractor.optUuid(currPill));
                    // The pill screen is opened read-only and receives the same display type this
                    // screen was opened with.
                    intent.putExtra("editable", false);
                    intent.putExtra("displaytype", getIntent().getIntExtra("displaytype", 0));
                    HistoryDetails.this.startActivity(intent,transitionBundle);
                }
            });
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HistoryDetails.HeaderViewHolder headerHolder = (HistoryDetails.HeaderViewHolder) holder;
            final StorageInteractor storageInteractor = StorageInteractor.getInstance();

            // Status codes map 0 to taken, 1 to missed and 2 to skipped. Any other value leaves
            // the header views as inflated, or as a recycled holder last bound them.
            int status = storageInteractor.optIntEatHistoryStatus(doseHistory);
            switch (status) {
                case 0 : { // taken
                    headerHolder.resultView.setTextColor(HistoryDetails.this.getResources().getColor(R.color.ThemeColor));
                    headerHolder.dateView.setTextColor(HistoryDetails.this.getResources().getColor(R.color.ThemeColor));
                    headerHolder.resultView.setText(HistoryDetails.this.getResources().getString(R.string.history_status_taken));
                    headerHolder.statusImage.setImageDrawable(HistoryDetails.this.getResources().getDrawable(R.drawable.history_check));
                    headerHolder.takenTimeView.setVisibility(View.VISIBLE);
                    break;
                }
                case 1 : { // missed
                    headerHolder.resultView.setTextColor(HistoryDetails.this.getResources().getColor(R.color.ThemeColorExpired));
                    headerHolder.dateView.setTextColor(HistoryDetails.this.getResources().getColor(R.color.ThemeColorExpired));
                    headerHolder.resultView.setText(HistoryDetails.this.getResources().getString(R.string.history_status_missed));
                    headerHolder.statusImage.setImageDrawable(HistoryDetails.this.getResources().getDrawable(R.drawable.history_uncheck));
                    headerHolder.takenTimeView.setVisibility(View.GONE);
                    break;
                }
                case 2 : { // skipped
                    headerHolder.resultView.setTextColor(HistoryDetails.this.getResources().getColor(R.color.ThemeColorAlarm));
                    headerHolder.dateView.setTextColor(HistoryDetails.this.getResources().getColor(R.color.ThemeColorAlarm));
                    headerHolder.resultView.setText(HistoryDetails.this.getResources().getString(R.string.history_status_skipped));
                    headerHolder.statusImage.setImageDrawable(HistoryDetails.this.getResources().getDrawable(R.drawable.history_uncheck));
                    headerHolder.takenTimeView.setVisibility(View.GONE);
                    break;
                }
                default :{
                    break;
                }
            }

            Calendar scheduleTime = Calendar.getInstance();
            scheduleTime.setTimeZone(TimeZone.getDefault());
            // Times are stored in seconds. The fallback is the current time converted to seconds,
            // and the result is scaled back to milliseconds: a stored 3600 becomes 3,600,000 ms.
            scheduleTime.setTimeInMillis(storageInteractor.optLongEatHistoryScheduleTime(doseHistory, scheduleTime.getTimeInMillis()/1000L)*1000L);

            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
            // The time pattern comes from a string resource, while the date pattern is fixed. Both
            // use the default locale, so month names follow the device language.
            SimpleDateFormat timeFormat = new SimpleDateFormat(HistoryDetails.this.getString(R.string.common_date_format_string_time), Locale.getDefault());

            // The date goes on the first line and the time on the second, within the same
            // TextView.
            String dateTime = dateFormat.format(scheduleTime.getTime()) + "\n" + timeFormat.format(scheduleTime.getTime());
            headerHolder.dateView.setText(dateTime);

            // the log time falls back to the schedule time
            scheduleTime.setTimeInMillis(storageInteractor.optLongEatHistoryLogTime(doseHistory, scheduleTime.getTimeInMillis()/1000L)*1000L);

            // timeText is kept final so the click handler below can show the same "taken at" text
            // after a successful update. It is also set when the view is hidden for missed or
            // skipped records.
            final String timeText = timeFormat.format(scheduleTime.getTime());
            headerHolder.takenTimeView.setText(HistoryDetails.this.getResources().getString(R.string.history_header_taken_at,timeText));

            // The listener is re-set on every bind, so a recycled header always acts on the
            // doseHistory of the section being bound.
            headerHolder.statusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the self display type lets the user change a dose status; every other type
                    // ignores taps on the icon.
                    if (getIntent().getIntExtra("displaytype", 0) != Global.PBXDisplayTypeForSelfDoseHistory) {
                        return;
                    }
                    int doseStatus = storageInteractor.optIntEatHistoryStatus(doseHistory);
                    // Only a positive status, such as missed (1) or skipped (2), opens the sheet;
                    // a taken record (0) ignores the tap.
                    if (doseStatus > 0) {
                        // The login token is read at tap time and captured for the network call
                        // made when the sheet button is pressed.
                        final String loginToken = storageInteractor.readLoginToken();
                        ActionSheetConfig config = new ActionSheetConfig.Builder()
                                .addItem(HistoryDetails.this.getString(R.string.home_took), HistoryDetails.this.getResources().getColor(R.color.HomeFeedBlue))
                                .setCancelableOnTouchOutside(true)
                                .setCancelButton(HistoryDetails.this.getString(R.string.cancel), HistoryDetails.this.getResources().getColor(R.color.HomeFeedBlue))
                                .setOnDismissListener(new OnDismissListener() {
                                    @Override
                                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                    }
                                })
                                .setOnActionButtonClickListener(new OnActionButtonClickListener() {
                                    @Override
                                    public void onActionButtonClick(ActionSheet actionSheet, ActionButton actionButton, int position) {
                                        // Sends the taken status code for this dose history
                                        // ID; the handler runs on the main looper so the view
                                        // updates below happen on the UI thread.
                                        ConnectEvent.getInstance().updateDoseHistoryForDoseHistoryID(HistoryDetails.this, loginToken,storageInteractor.optEatHistoryID(doseHistory), Global.STATUS_SELF_DOSE_TAKEN, new Handler(HistoryDetails.this.getMainLooper(), new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                // A message with what == 1 is treated as success;
                                                // any other value leaves the header unchanged.
                                                // Returning false lets the Handler continue with its
                                                // own dispatch.
                                                if (msg.what == 1) {
                                                    headerHolder.resultView.setTextColor(HistoryDetails.this.getResources().getColor(R.color.ThemeColor));
                                                    headerHolder.dateView.setTextColor(HistoryDetails.this.getResources().getColor(R.color.ThemeColor));
                                                    headerHolder.resultView.setText(HistoryDetails.this.getResources().getString(R.string.history_status_taken));
                                                    headerHolder.statusImage.setImageDrawable(HistoryDetails.this.getResources().getDrawable(R.drawable.history_check));
                                                    headerHolder.takenTimeView.setVisibility(View.VISIBLE);
                                                    headerHolder.takenTimeView.setText(HistoryDetails.this.getResources().getString(R.string.history_header_taken_at,timeText));
                                                    // After success the icon stops responding to taps,
                                                    // so the same dose cannot be submitted again from
                                                    // this header.
                                                    headerHolder.statusImage.setClickable(false);

                                                    // This result code tells the caller to reload its
                                                    // history data. onBackPressed only overrides the
                                                    // result in the family change display type, so it
                                                    // survives a back press here.
                                                    HistoryDetails.this.setResult(HistoryCalendar.RESULT_REFRESH_HISTORY_DATA, new Intent());
                                                }
                                                return false;
                                            }
                                        } ));
                                    }
                                }).build();
                        // The sheet is shown through the support fragment manager, so it needs the
                        // activity to be in a state that allows fragment transactions.
                        ActionSheet.show(HistoryDetails.this.getWindow().getContext(), HistoryDetails.this.getSupportFragmentManager(), config);
                    }
                }
            });
        }
    }

    /**
     * Looks up the four header views once per inflated header; PillHistorySection binds status
     * colours, icon and texts into them.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView resultView;
        public final ImageView statusImage;
        public final TextView dateView;
        public final TextView takenTimeView;

        public HeaderViewHolder(View view) {
            super(view);
            resultView = view.findViewById(R.id.txtResult);
            dateView = view.findViewById(R.id.txtDate);
            statusImage = view.findViewById(R.id.imgStatus);
            takenTimeView = view.findViewById(R.id.txtTakenTime);
        }
    }

    /**
     * Holds the row views for one pill. defaultBackground is captured here, before any binding
     * replaces it, so non-last rows can be restored after a recycled row carried the footer.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView nameView;
        public final TextView countView;
        public final Drawable defaultBackground;

        public ItemViewHolder(View view) {
            super(view);
            rootView = view;
            defaultBackground = view.getBackground();
            nameView = view.findViewById(R.id.txtDrugName);
            countView = view.findViewById(R.id.txtCount);
        }
    }

    /**
     * Returns a new array and leaves the input untouched. Elements that are not JSON objects are
     * dropped. schedule_time values are compared as strings, character by character, so
     * equal-length numeric strings sort numerically, for example "1000" before "1001".
     * Collections.sort is stable, so records with equal times keep their input order.
     */
    public JSONArray sortEatHistoryByScheduleTime(JSONArray array){
	    JSONArray sortedArray = new JSONArray();
        List<JSONObject> objects = new ArrayList<JSONObject>();

        for (int i = 0; i < array.length(); ++i) {
            try {
                objects.add(array.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String time_1 = new String();
                String time_2 = new String();

                try {
                    time_1 = (String)o1.get("schedule_time");
                    time_2 = (String)o2.get("schedule_time");
                } catch (JSONException e) {
                }
                return time_1.compareTo(time_2);
            }
        };

        Collections.sort(objects, comparator);

        for (int i = 0; i < objects.size(); ++i) {
             sortedArray.put(objects.get(i));
        }
        return sortedArray;
    }
}
