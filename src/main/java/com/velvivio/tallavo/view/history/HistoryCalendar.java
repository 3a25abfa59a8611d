/*
 * An activity that shows one month of dose history as a calendar and lets the user step between
 * months. onCreate builds the whole view tree in code: a toolbar, a disabled swipe-refresh
 * container, a month caption with previous and next arrows, and a one-page horizontal RecyclerView
 * backed by RecyclerAdapterGallery. The calendar field holds the displayed month. Clones of it go
 * to loadHistory on start, on a horizontal swipe caught in dispatchTouchEvent, and when the
 * details screen asks for a refresh. loadHistory picks a self or family request from the
 * "displaytype" extra, and its reply handler rebuilds the adapter's per-day JSON array.
 */
package com.velvivio.tallavo.view.history;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.history.calendar.CalendarRefreshLayout;
import app.history.calendar.CloseClickListener;
import app.history.calendar.EmptyRunnable;
import app.history.calendar.HistoryItemHandler;
import app.history.calendar.HistoryTabGuideLayoutListener;
import app.history.calendar.NextMonthClickListener;
import app.history.calendar.PreviousMonthClickListener;
import app.layout.UiHelpers;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.CustomActivity;
import com.velvivio.tallavo.view.widget.RecyclerAdapterGallery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity passes itself to each helper listener and handler built in onCreate.
 */
public class HistoryCalendar extends CustomActivity {


    /**
     * The Static request code for showing history details.
     */
    public static int REQUEST_CODE_SHOW_DETAILS=55;
    /**
     * The Static result refresh history data.
     */
    public static int RESULT_REFRESH_HISTORY_DATA=66;
    /**
     * The Calendar.
     */
    public final Calendar calendar=Calendar.getInstance();
    /**
     * The Progress dialog.
     */
    public ProgressDialog progressDialog=null;
    /**
     * The Adapter.
     */
    public RecyclerAdapterGallery adapter;
    /**
     * The History data.
     */
    public JSONArray historyData;
    /**
     * Obtained lazily on the first dispatched touch event and then fed every event that reaches
     * dispatchTouchEvent.
     */
    public VelocityTracker velocityTracker=null;
    /**
     * The Down x.
     */
    public float downX=0,
            /**
     * The Down y.
     */
    downY=0,
            /**
     * The Up x.
     */
    upX=0,
            /**
     * The Up y.
     */
    upY=0;

    /**
     * Formats the caption as the full month name followed by the four-digit year, in the device
     * locale; it is created in onCreate and reused by dispatchTouchEvent.
     */
    public SimpleDateFormat sdf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before any findViewById call, since relative_layout and
        // coordinator_layout are looked up in that inflated layout.
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative);

        /** initialize */
        RelativeLayout relativeLayout=findViewById(R.id.relative_layout);
        Resources res=getResources();
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean isFillScreen=DisplayUtils.isFillScreen(dm, 480);
        TextView monthText;
        ImageView[] imageViews=new ImageView[2];
        ViewGroup.MarginLayoutParams marginLayoutParams;
        marginLayoutParams=(ViewGroup.MarginLayoutParams)relativeLayout.getLayoutParams();
        // Lifts the root above the navigation bar; the refresh layout below gets the same bottom
        // margin again inside it.
        marginLayoutParams.bottomMargin=DisplayUtils.measureNavigationBarHeight(this, dm);

        /** toolbar */
        Toolbar toolbar=Global.getToolbar(
                this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        Global.setCustomToolbarTitle(
                Objects.requireNonNull(getSupportActionBar()), res.getString(R.string.history), toolbar);

        /** swipe refresh layout */
        RelativeLayout.LayoutParams layoutParams;
        layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Starts the content just under the toolbar, so the toolbar's height must already be set
        // in its layout params by Global.getToolbar.
        layoutParams.topMargin=toolbar.getLayoutParams().height;
        layoutParams.bottomMargin=DisplayUtils.measureNavigationBarHeight(this, dm);
        CalendarRefreshLayout refreshLayout=new CalendarRefreshLayout(this, this);
        refreshLayout.setId(R.id.swipeRefresh);
        refreshLayout.setLayoutParams(layoutParams);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        relativeLayout.addView(refreshLayout);

        /** sub layout */
        RelativeLayout subLayout;
        marginLayoutParams=new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        subLayout=new RelativeLayout(this);
        subLayout.setLayoutParams(marginLayoutParams);
        refreshLayout.addView(subLayout);

        refreshLayout.setRefreshing(false);
        // The refresh layout is only a container here: pull-to-refresh is switched off and never
        // started, and onPause stops it in any case.
        refreshLayout.setEnabled(false);
        refreshLayout.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        /** month text */
        int width;
        // Clamps the caption width between the dip280 and dip480 sizes; a screen wider than dip480
        // uses dip480, and one narrower than dip280 still gets dip280.
        if(dm.widthPixels>res.getDimensionPixelSize(R.dimen.dip480))
            width=res.getDimensionPixelSize(R.dimen.dip480);
        else if(dm.widthPixels<res.getDimensionPixelSize(R.dimen.dip280))
            width=res.getDimensionPixelSize(R.dimen.dip280);
        else width=dm.widthPixels;
        layoutParams=UiHelpers.createRelativeLayoutParams(
                width, res.getDimensionPixelSize(R.dimen.toolbarHeight), RelativeLayout.CENTER_HORIZONTAL);
        monthText=new TextView(this);
        // The fixed id lets the arrow rules below anchor to the caption and lets
        // dispatchTouchEvent find it again.
        monthText.setId(1234);
        monthText.setLayoutParams(layoutParams);
        monthText.setGravity(Gravity.CENTER);
        monthText.setTextColor(ContextCompat.getColor(this, R.color.ThemeColor));
        monthText.setTextSize(Utils.getTextSize(24f, isFillScreen));
        subLayout.addView(monthText);

        /** previous and next icon */
        int dip16=res.getDimensionPixelSize(R.dimen.dip16),
                toolbarHeight=res.getDimensionPixelSize(R.dimen.toolbarHeight);
        // Index 0 becomes the previous arrow, left of the caption, and index 1 the next arrow,
        // right of it; each is a square as tall as the toolbar.
        for(int i=0;i<imageViews.length;i++){
            layoutParams=new RelativeLayout.LayoutParams(toolbarHeight, toolbarHeight);
            if(i==0){
                layoutParams.addRule(RelativeLayout.LEFT_OF, monthText.getId());
                layoutParams.leftMargin=dip16;
            }else if(i==1){
                layoutParams.addRule(RelativeLayout.RIGHT_OF, monthText.getId());
                layoutParams.rightMargin=dip16;
            }
            imageViews[i]=new ImageView(this);
            imageViews[i].setBackground(ContextCompat.getDrawable(this, Utils.getAttributeResource(
                    this, android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
            imageViews[i].setLayoutParams(layoutParams);
            imageViews[i].setPadding(dip16, dip16, dip16, dip16);
            imageViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            subLayout.addView(imageViews[i]);
        }
        // Shrinks the caption by both square arrows and their dip16 margins so all three fit the
        // clamped width; for example, with a width of 480 px, a toolbar height of 56 px and dip16
        // of 16 px, 480 - 112 - 32 leaves 336 px.
        monthText.getLayoutParams().width=monthText.getLayoutParams().width-(toolbarHeight<<1)-(dip16<<1);

        /** calendar recycler view */
        RecyclerView recyclerView;
        layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The id 5678 is what dispatchTouchEvent uses to find this view for the slide animations.
        layoutParams.addRule(RelativeLayout.BELOW, monthText.getId());
        recyclerView=(RecyclerView)LayoutInflater.from(this).inflate(R.layout.view_recycler_horizontal_scrollbar, subLayout, false);
        recyclerView.setId(5678);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setHorizontalScrollBarEnabled(false);
        subLayout.addView(recyclerView);

        /** layout manager and adapter */
        LinearLayoutManager layoutManager;
        layoutManager=new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        // Setting the zone keeps the current instant but makes YEAR and MONTH read in UTC, which
        // is what loadHistory later sends as the month.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        adapter=new RecyclerAdapterGallery(this);
        // The adapter is given a size of 1 with start position 0, so the snap helper pages over
        // that single item.
        adapter.setSize(1);
        adapter.setInitPosition(0);
        // The adapter gets its own copy, so swipes that move the field do not change the month it
        // draws until a reply sets a new calendar.
        adapter.setCalendar((Calendar)calendar.clone());
        sdf=new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        monthText.setText(sdf.format(calendar.getTime()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        new PagerSnapHelper().attachToRecyclerView(recyclerView);

        ViewCompat.setTransitionName(toolbar, "toolbar");
        // Gives the adapter an empty array to draw before the first reply; later replies replace
        // the adapter's array and leave this field as it is.
        if(historyData==null)historyData=new JSONArray();
        StorageInteractor storage=StorageInteractor.getInstance();
        adapter.setJSONArray(historyData);

        /** set button icon */
        imageViews[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_previous));
        imageViews[1].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_next));
        EmptyRunnable emptyRunnable=new EmptyRunnable(this);
        // The guide layout listener is registered only while the storage flag is unset; it
        // receives the root, the coordinator layout and the empty runnable.
        if(!storage.isGuideFamily()){
            ViewGroup coordinatorLayout=findViewById(R.id.coordinator_layout);
            relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new HistoryTabGuideLayoutListener(this, relativeLayout, coordinatorLayout, emptyRunnable));
        }

        /** event */
        toolbar.setNavigationOnClickListener(new CloseClickListener(this));
        imageViews[0].setOnClickListener(new PreviousMonthClickListener(this, monthText, recyclerView));
        imageViews[1].setOnClickListener(new NextMonthClickListener(this, monthText, recyclerView));
        // Messages the adapter sends are handled by HistoryItemHandler on the main thread's
        // looper.
        adapter.setHandler(new Handler(new HistoryItemHandler(this, toolbar)));

    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner and its animation are stopped only when the activity is really closing, not
        // on every pause.
        if(isFinishing()){
            /** stop refreshing */
            View swipeRefreshLayout=findViewById(R.id.swipeRefresh);
            if(swipeRefreshLayout!=null&&swipeRefreshLayout instanceof SwipeRefreshLayout){
                ((SwipeRefreshLayout)swipeRefreshLayout).setRefreshing(false);
                swipeRefreshLayout.clearAnimation();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen, so the shown month is
        // fetched again each time.
        loadHistory((Calendar)calendar.clone());
        Global.shouldBackForGoHomePage=false;
    }

    /**
     * Fetches the given month and refills the adapter when the reply arrives; the Calendar passed
     * in is kept by the adapter, so callers pass a clone. Any displaytype other than the self and
     * family values creates the dialog but sends no request.
     */
    public final void loadHistory(Calendar calendar){
        final int displayType=getIntent().getIntExtra("displaytype", 0);
        int year=calendar.get(Calendar.YEAR),
                month=calendar.get(Calendar.MONTH)+1;
        final StorageInteractor storage=StorageInteractor.getInstance();

        final ProgressDialog dialog=Global.getProgressDialog(this, getResources());
        // Each call overwrites the field with the newest dialog; the reply handler below dismisses
        // its own dialog, not the field.
        progressDialog=dialog;
        if(displayType==Global.PBXDisplayTypeForSelfDoseHistory)
            ConnectEvent.getInstance().getAllEatHistory(this, storage.readLoginToken(), Integer.toString(year), Integer.toString(month)
                    , new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int dayOfMonth, monthOfYear, doseAdherence;
                    long scheduleTime;
                    // The dialog is dismissed whatever the reply holds, and skipped once the
                    // activity is finishing.
                    if(dialog.isShowing()&&!HistoryCalendar.this.isFinishing())dialog.dismiss();
                    JSONObject result;
                    // Only a JSONObject reply changes the adapter; any other object returns false
                    // and leaves the previous month's data on screen.
                    if(msg.obj instanceof JSONObject){
                        adapter.setCalendar(calendar);
                        result=(JSONObject)msg.obj;
                        doseAdherence=result.optInt("dose_adherence");
                        Calendar cal=Calendar.getInstance();
                        // Reading day and month in the default zone puts each dose on the local
                        // calendar day, unlike the UTC calendar field.
                        cal.setTimeZone(TimeZone.getDefault());
                        StorageInteractor storage=StorageInteractor.getInstance();
                        JSONArray history=Utils.getJSONArrayInJO(result, "dose_history"), jsonArray=new JSONArray();
                        // Each entry becomes one flat object with the day and zero-based month of
                        // its scheduled time plus the fields the adapter reads.
                        for(int i=0;i<history.length();i++){
                            JSONObject jo=new JSONObject();
                            try{
                                JSONObject historyObject=Utils.getJSONObjectInJA(history, i);
                                // Times are in seconds. The fallback is whatever cal last held:
                                // the current time for the first entry, then the previous entry's
                                // time.
                                scheduleTime=storage.optLongEatHistoryScheduleTime(historyObject, cal.getTimeInMillis()/1000);
                                cal.setTimeInMillis(scheduleTime*1000);
                                dayOfMonth=cal.get(Calendar.DATE);
                                monthOfYear=cal.get(Calendar.MONTH);
                                jo.put("day", dayOfMonth);
                                jo.put("month", monthOfYear);
                                jo.put("uuid", storage.optEatHistoryID(historyObject));
                                jo.put("status", storage.optEatHistoryStatus(historyObject));
                                jo.put("dose_pill_history", storage.optEatHistoryPills(historyObject));
                                jo.put("schedule_time", storage.optScheduleTime(historyObject));
                                jo.put("log_time", storage.optEatHistoryLogTime(historyObject));
                                jo.put("is_status_changed", storage.optEatHistoryStatusChanged(historyObject));
                            }catch(Exception ex){ /** ignore exception */
                            }
                            // The object is appended even when a step above throws, so the output
                            // keeps one element per source entry, possibly with some keys missing.
                            jsonArray.put(jo);
                        }
                        adapter.setJSONArray(jsonArray);
                        adapter.setDoseAdherence(doseAdherence);
                        // The adapter is given the new array, the adherence value and a full
                        // refresh, in that order.
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                    return false;
                }
            }));
        else if(displayType==Global.PBXDisplayTypeForFamilyNatification||displayType==Global.PBXDisplayTypeForFamily){
            // The family types read another member's history, identified by this extra.
            String patientID=getIntent().getStringExtra("family_member_id");
            ConnectEvent.getInstance().getFamilyEatHistory(this, storage.readLoginToken(), patientID, Integer.toString(year), Integer.toString(month),
                    new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg){
                            int dayOfMonth, monthOfYear, doseAdherence;
                            long scheduleTime;
                            if(dialog.isShowing()&&!HistoryCalendar.this.isFinishing())dialog.dismiss();
                            JSONObject result;
                            if(msg.obj instanceof JSONObject){
                                adapter.setCalendar(calendar);
                                result=(JSONObject)msg.obj;
                                doseAdherence=result.optInt("dose_adherence");
                                Calendar cal=Calendar.getInstance();
                                StorageInteractor storage=StorageInteractor.getInstance();
                                JSONArray history=Utils.getJSONArrayInJO(result, "dose_history"), jsonArray=new JSONArray();
                                for(int i=0;i<history.length();i++){
                                    JSONObject jo=new JSONObject();
                                    try{
                                        JSONObject historyObject=Utils.getJSONObjectInJA(history, i);
                                        // Unlike the self branch, the zone is set on each pass;
                                        // the result is the same default-zone day and month.
                                        cal.setTimeZone(TimeZone.getDefault());
                                        scheduleTime=storage.optLongEatHistoryScheduleTime(historyObject, cal.getTimeInMillis()/1000);
                                        cal.setTimeInMillis(scheduleTime*1000);
                                        dayOfMonth=cal.get(Calendar.DATE);
                                        monthOfYear=cal.get(Calendar.MONTH);
                                        jo.put("day", dayOfMonth);
                                        jo.put("month", monthOfYear);
                                        jo.put("uuid", storage.optEatHistoryID(historyObject));
                                        jo.put("status", storage.optEatHistoryStatus(historyObject));
                                        jo.put("dose_pill_history", storage.optEatHistoryPills(historyObject));
                                        jo.put("schedule_time", storage.optScheduleTime(historyObject));
                                        jo.put("log_time", storage.optEatHistoryLogTime(historyObject));
                                        jo.put("is_status_changed", storage.optEatHistoryStatusChanged(historyObject));
                                    }catch(Exception ex){ /** ignore exception */
                                    }
                                    // As in the self branch, each entry yields one element,
                                    // partial or empty if building it failed.
                                    jsonArray.put(jo);
                                }
                                adapter.setJSONArray(jsonArray);
                                adapter.setDoseAdherence(doseAdherence);
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                            return false;
                        }
                    }));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TextView monthText=findViewById(1234);
        RecyclerView recyclerView=findViewById(5678);
        int angle;
        if(velocityTracker==null)velocityTracker=VelocityTracker.obtain();
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX=event.getX();
                downY=event.getY();
                break;
            case MotionEvent.ACTION_UP:
                upX=event.getX();
                upY=event.getY();
                /** a mostly horizontal swipe of more than 100px switches the month */
                float dx=Math.abs(upX-downX),
                        dy=Math.abs(upY-downY);
                // The angle is the swipe's tilt from horizontal in degrees; a move of dx 150 and
                // dy 50 gives asin(50 / 158.1), about 18, so it counts as horizontal. A tap with
                // no movement gives 0/0, which Math.round turns into 0, and the 100 px checks then
                // reject it.
                angle=Math.round((float)(Math.asin(dy/Math.sqrt(dx*dx+dy*dy))/Math.PI*180));
                // Either half of this test is true whenever the angle is over 45, since a tilt
                // above 0 needs upY to differ from downY; so any steep swipe switches nothing.
                if(((upY<downY&&angle>45)||(upY>downY&&angle>45)))break;
                // A right-to-left swipe moves forward a month and a left-to-right swipe moves back
                // one.
                if(upX<downX&&(downX-upX)>100&&angle<=45){
                    calendar.add(Calendar.MONTH, 1);
                    // Pins the day to the 20th, a day present in every month, so later month steps
                    // start from a mid-month date.
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 20);
                    // Passes a clone, so the calendar the adapter holds once the reply arrives
                    // does not move with later swipes.
                    loadHistory((Calendar)calendar.clone());
                    // The caption is set right away from the field, before the reply arrives; the
                    // adapter keeps the old month until then.
                    monthText.setText(sdf.format(calendar.getTime()));
                    slidefromRightToLeft(recyclerView);
                }else if(upX>downX&&(upX-downX)>100&&angle<=45){
                    calendar.add(Calendar.MONTH, -1);
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 20);
                    loadHistory((Calendar)calendar.clone());
                    monthText.setText(sdf.format(calendar.getTime()));
                    slidefromLeftToRight(recyclerView);
                }
                break;
            default:
        }
        // Every event, including down and up, is added to the tracker after the switch.
        velocityTracker.addMovement(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Slides the view in from one full width to its left; setFillAfter keeps it at the end
     * position. A view not yet laid out has width 0 and does not move.
     */
    public void slidefromLeftToRight(View view){
        TranslateAnimation translateAnimation=new TranslateAnimation(
                -view.getWidth(), 0, 0, 0);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of slidefromLeftToRight: the view starts one width to the right, used for the forward
     * swipe.
     */
    public void slidefromRightToLeft(View view){
        TranslateAnimation translateAnimation=new TranslateAnimation(
                view.getWidth(), 0, 0, 0);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match; any other result from the details screen leaves the shown data as
        // it is.
        if(requestCode==REQUEST_CODE_SHOW_DETAILS&&resultCode==RESULT_REFRESH_HISTORY_DATA)
            loadHistory((Calendar)calendar.clone());
    }

}
