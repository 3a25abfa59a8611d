/*
 * Builds, entirely in code, a screen for choosing the time of a schedule entry, either when adding
 * a new entry or when updating an existing one, as chosen by the isAddSchedule extra. onCreate
 * places a header, a large clock text, a confirm button and a time picker inside a scrolling
 * relative layout. They share one clamped width and are stacked with BELOW rules. The schedule
 * arrives as a JSON string extra, and its period, weekday and stored time give a default time,
 * which presets the picker in update mode and is handed to the button's save listener along with
 * the picker and the schedule. When an activity started from here returns RESULT_OK, its data
 * becomes this screen's result and the screen closes.
 */
package com.velvivio.tallavo.view.schedule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.tallavo.listeners.schedule.CloseTimeClickListener;
import app.tallavo.listeners.schedule.ScheduleTimeSaveClickListener;
import app.tallavo.listeners.schedule.TimeChangedListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.CustomActivity;

import java.util.Objects;

import org.json.JSONObject;

public class ScheduleTime extends CustomActivity {

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			ActivityCompat.finishAfterTransition(this);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Global.requestOrientation(this);
		setContentView(R.layout.layout_relative_scroll_relative);

		final ScrollView scrollView = findViewById(R.id.relative_scroll_view);
		final RelativeLayout relativeLayout =  findViewById(R.id.relative_scroll_relative_layout);
		final Resources resources = getResources();
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The result of the 480 check is passed to every Utils.getTextSize call below, so all text
		// sizes on this screen scale the same way.
		final boolean fullScreen = DisplayUtils.isFillScreen(displayMetrics, 480);

		// Defaults to update mode when the extra is absent; the flag picks the title, the button
		// label and whether the picker is preset.
		final boolean isAdd = getIntent().getBooleanExtra("isAddSchedule", false);

		final RelativeLayout.LayoutParams scrollViewLayoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
		// The scroll view sits under the toolbar added below, and its bottom margin equals the
		// measured navigation bar height.
		scrollViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
		scrollViewLayoutParams.bottomMargin = DisplayUtils.measureNavigationBarHeight(this, displayMetrics);

		final androidx.appcompat.widget.Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
		((RelativeLayout) findViewById(R.id.relative_layout)).addView(toolbar);
		setSupportActionBar(toolbar);

		final ActionBar supportActionBar = getSupportActionBar();
		// Fails fast with a NullPointerException if setSupportActionBar yielded no action bar,
		// before the title is set on it.
		Objects.requireNonNull(supportActionBar);
		Global.setCustomToolbarTitle(supportActionBar, resources.getString(isAdd ? R.string.schedule_add : R.string.schedule_update), toolbar);

		int sidePadding = resources.getDimensionPixelSize(R.dimen.dip30);
		// Content width is 80% of the screen width, clamped to the range between the dip280 and
		// dip480 pixel sizes; on a 1080 px wide screen this gives 864 px, which is replaced by the
		// dip480 size if it is larger or by the dip280 size if it is smaller.
		int layoutWidth = (int) (displayMetrics.widthPixels * 0.8F);
		int maxWidth = resources.getDimensionPixelSize(R.dimen.dip480);
		int minWidth = resources.getDimensionPixelSize(R.dimen.dip280);

		if (layoutWidth > maxWidth)
			layoutWidth = maxWidth;
		else if (layoutWidth < minWidth)
			layoutWidth = minWidth;

		final RelativeLayout.LayoutParams generalLayoutParams = createRelativeLayoutParams(layoutWidth, ActionBar.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
		generalLayoutParams.topMargin = sidePadding;
		final TextView scheduleHeaderTextView = new TextView(this);
		// Each view gets a generated id so the next one can be anchored BELOW it; the order
		// header, clock, button, picker is the vertical order on screen.
		scheduleHeaderTextView.setId(View.generateViewId());
		scheduleHeaderTextView.setLayoutParams(generalLayoutParams);
		scheduleHeaderTextView.setGravity(Gravity.CENTER);
		scheduleHeaderTextView.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
		scheduleHeaderTextView.setTextSize(Utils.getTextSize(24, fullScreen));
		relativeLayout.addView(scheduleHeaderTextView);

		final RelativeLayout.LayoutParams clockSelectorLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, ActionBar.LayoutParams.WRAP_CONTENT);
		clockSelectorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		clockSelectorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		clockSelectorLayoutParams.addRule(RelativeLayout.BELOW, scheduleHeaderTextView.getId());
		clockSelectorLayoutParams.topMargin = sidePadding;
		final TextView clockSelectorTextView = new TextView(this);
		clockSelectorTextView.setId(View.generateViewId());
		clockSelectorTextView.setLayoutParams(clockSelectorLayoutParams);
		clockSelectorTextView.setGravity(Gravity.CENTER);
		clockSelectorTextView.setTextColor(ContextCompat.getColor(this, R.color.TextColor));
		clockSelectorTextView.setBackgroundResource(R.drawable.reminder_image_clock);
		clockSelectorTextView.setTextSize(Utils.getTextSize(40, fullScreen));
		// Starts by showing the first element of the display strings for the current time; the
		// time-changed listener attached below is given this view.
		clockSelectorTextView.setText(Global.getScheduleTimeAndDateForDisplay(this, System.currentTimeMillis(), 0)[0]);
		relativeLayout.addView(clockSelectorTextView);

		final RelativeLayout.LayoutParams timeSelectorLayoutParams = createRelativeLayoutParams(layoutWidth, resources.getDimensionPixelSize(R.dimen.toolbarHeight), RelativeLayout.CENTER_HORIZONTAL);
		timeSelectorLayoutParams.addRule(RelativeLayout.BELOW, clockSelectorTextView.getId());
		timeSelectorLayoutParams.topMargin = sidePadding;
		final Button timeSelectorButton = new Button(this);
		timeSelectorButton.setId(View.generateViewId());
		timeSelectorButton.setBackground(Global.getTouchBackground(this, displayMetrics));
		timeSelectorButton.setLayoutParams(timeSelectorLayoutParams);
		timeSelectorButton.setTextColor(ContextCompat.getColor(this, R.color.ColorControlNormal));
		timeSelectorButton.setTextSize(Utils.getTextSize(18, fullScreen));
		relativeLayout.addView(timeSelectorButton);

		final RelativeLayout.LayoutParams timePickerLayoutParams = createRelativeLayoutParams(layoutWidth, ActionBar.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);
		timePickerLayoutParams.addRule(RelativeLayout.BELOW, timeSelectorButton.getId());
		timePickerLayoutParams.bottomMargin = sidePadding;
		// Wrapping the context in Holo Light themes the picker independently of the activity
		// theme.
		final TimePicker timePicker = new TimePicker(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light));
		timePicker.setId(View.generateViewId());
		timePicker.setLayoutParams(timePickerLayoutParams);

		relativeLayout.addView(timePicker);

		timePicker.setOnTimeChangedListener(new TimeChangedListener(this, clockSelectorTextView));

		// Shared-element transition names; the other activity in the transition must use the same
		// strings for the toolbar and button to animate across.
		ViewCompat.setTransitionName(toolbar, "toolbar");
		ViewCompat.setTransitionName(timeSelectorButton, "sharedElement");

		final StorageInteractor storageInteractor = StorageInteractor.getInstance();
		// The schedule extra is parsed as JSON, and its period, weekday and stored time are turned
		// into a timestamp, which is formatted for the picker and later handed to the save
		// listener.
		final JSONObject schedule = Utils.newJSONObject(getIntent().getStringExtra("schedule"));
		final long defaultTime = ScheduleService.Companion.findTime(null, storageInteractor.optIntPeriod(schedule), storageInteractor.optWeekday(schedule), storageInteractor.optScheduleTime(schedule), 0);
		final String time = Global.getScheduleTimeForDisplay(defaultTime);

		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.N) {
			String value = "#";
			// Builds an HTML colour from the ARGB theme colour by dropping the first two hex
			// digits, the alpha byte: 0xFF3366CC becomes "ff3366cc" and then "#3366cc", which
			// fills the header string resource.
			value += Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2);
			// From Android N the two-argument fromHtml in legacy mode is used; older versions fall
			// back to the one-argument form for the same header text.
			scheduleHeaderTextView.setText(Html.fromHtml(resources.getString(R.string.schedule_time_text, value), Html.FROM_HTML_MODE_LEGACY));
		} else {
			String value = "#";
			value += Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2);
			//noinspection deprecation
			scheduleHeaderTextView.setText(Html.fromHtml(resources.getString(R.string.schedule_time_text, value)));
		}

		// The picker is preset only in update mode and only when the formatted time is non-empty;
		// the text is split at the colon, so "07:30" sets hour 7 and minute 30. Add mode keeps the
		// picker's default time.
		if (!isAdd && !TextUtils.isEmpty(time)) {
			// setHour and setMinute exist from API 23; earlier versions use the deprecated
			// setCurrentHour and setCurrentMinute.
			if (sdk >= Build.VERSION_CODES.M) {
				timePicker.setHour(Integer.parseInt(time.split(":")[0]));
				timePicker.setMinute(Integer.parseInt(time.split(":")[1]));
			} else {
				//noinspection deprecation
				timePicker.setCurrentHour(Integer.parseInt(time.split(":")[0]));
				//noinspection deprecation
				timePicker.setCurrentMinute(Integer.parseInt(time.split(":")[1]));
			}
		}

		// Add mode labels the button as a next step, and update mode labels it as a confirmation.
		timeSelectorButton.setText(resources.getString(isAdd ? R.string.common_next : R.string.common_ok));

		toolbar.setNavigationOnClickListener(new CloseTimeClickListener(this));
		// The save listener receives the picker, the parsed schedule, the mode flag, the default
		// time and the toolbar.
		timeSelectorButton.setOnClickListener(new ScheduleTimeSaveClickListener(this, timePicker, storageInteractor, schedule, isAdd, defaultTime, toolbar));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Builds layout params of the given size with a single parent-relative rule such as
	 * CENTER_HORIZONTAL; callers add anchored rules themselves.
	 */
	private static RelativeLayout.LayoutParams createRelativeLayoutParams(final int width, final int height, final int verb) {
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(verb);
		return layoutParams;
	}
}
