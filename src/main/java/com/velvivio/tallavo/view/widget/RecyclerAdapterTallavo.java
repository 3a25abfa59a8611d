/*
 * Shows a list of stored device records, one name row per JSON entry, with a status icon in list
 * mode and none in scan mode. Every row's background and top and bottom margins depend on whether
 * it is first or last. Each override of the inherited JSON edit methods therefore refreshes the
 * rows next to the edited range so that their borders stay right. The trailing arrow is set when a
 * holder is created, and the leading status icon is added at bind time.
 */
package com.velvivio.tallavo.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecyclerAdapterTallavo extends CustomRecyclerAdapter {

	public final DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * List mode: rows show a connected or disconnected icon.
	 */
	public static final int FLAG_TALLAVO_LIST = 0;
	/**
	 * Scan mode: rows skip the status icon.
	 */
	public static final int FLAG_TALLAVO_SCAN = 1;

	public int mode;
	
	public RecyclerAdapterTallavo(Context context, int mode) {
		super(context);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (null != wm) {
			wm.getDefaultDisplay().getMetrics(metrics);
		}
		
		this.mode = mode;
	}

	@Override
	public int getItemCount() {
		// A null data array counts as empty rather than failing.
		if (null == mJsonArray) {
			return 0;
		}
		
		return mJsonArray.length();
	}

	

	/**
	 * Rebinds the rows just outside [positionStart, positionEnd] so that their first or last
	 * borders and margins are redrawn; out-of-range neighbors are skipped. Inserting at index 2
	 * refreshes rows 1 and 3.
	 */
	public final void notifyNeighborsChanged(final int positionStart, final int positionEnd) {
		if ((positionStart - 1) >= 0) {
			notifyItemChanged(positionStart - 1);//上一个去掉底部线条
		}
		if ((positionEnd + 1) < getItemCount()) {
			notifyItemChanged(positionEnd + 1);//下一个去掉顶部线条
		}
	}

	@Override
	public void addItemInJSONArray(Object value, int index) {
		super.addItemInJSONArray(value, index);

		notifyNeighborsChanged(index, index);
	}

	@Override
	public void addRangeItemInJSONArray(JSONArray jsonArray, int index) {
		super.addRangeItemInJSONArray(jsonArray, index);

		// A range of n items inserted at index covers index through index + n - 1, so the rows at
		// index - 1 and index + n are refreshed.
		notifyNeighborsChanged(index, index + jsonArray.length() - 1);
	}

	@Override
	public void updateItemFormJSONArray(Object value, int index) {
		super.updateItemFormJSONArray(value, index);

		notifyNeighborsChanged(index, index);
	}

	@Override
	public void updateRangeItemFormJSONArray(JSONArray jsonArray, int index) {
		super.updateRangeItemFormJSONArray(jsonArray, index);

		notifyNeighborsChanged(index, index + jsonArray.length() - 1);
	}

	@Override
	public void removeItemFromJSONArray(int index) {
		super.removeItemFromJSONArray(index);

		// After removal the row that followed moves into index, so passing index - 1 as the end
		// refreshes both index - 1 and the row now at index.
		notifyNeighborsChanged(index, index - 1);
	}

	@Override
	public void removeRangeItemFromJSONArray(int index, int count) {
		super.removeRangeItemFromJSONArray(index, count);

		notifyNeighborsChanged(index, index + count - 1);
	}

	@Override
	public CustomRecyclerAdapter.ViewHolder onCreateRowViewHolder(ViewGroup parent, int viewType) {
		return onCreateViewHolder(parent, viewType);
	}

	@Override
	public TallavoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Resources resources = parent.getContext().getResources();
		final boolean isFillScreen = DisplayUtils.isFillScreen(metrics, 480);
		final int margin = resources.getDimensionPixelSize(R.dimen.dip16);

		RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		RelativeLayout rootView = new RelativeLayout(parent.getContext());
		rootView.setBackground(ContextCompat.getDrawable(parent.getContext(),
				Utils.getAttributeResource(parent.getContext(), android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)
		));
		rootView.setLayoutParams(layoutParams);
		rootView.setPaddingRelative(margin, 0, margin, 0);

		TallavoHolder tallavoHolder = new TallavoHolder(rootView);

		int iconSize = isFillScreen ? resources.getDimensionPixelSize(R.dimen.dip48) : resources.getDimensionPixelSize(R.dimen.dip40);
		Drawable drawable = ContextCompat.getDrawable(parent.getContext(), R.drawable.ic_arrow_right_black);
		// Sizes the arrow to the icon size minus the margin; for example, 48 px less a 16 px
		// margin gives a 32 px square.
		drawable.setBounds(0, 0, iconSize - margin, iconSize - margin);
		// Tints the arrow with the theme color while keeping its shape.
		drawable.setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.ThemeColor), PorterDuff.Mode.SRC_IN);

		final int mHeight = isFillScreen ?
				resources.getDimensionPixelSize(R.dimen.dip56) : resources.getDimensionPixelSize(R.dimen.dip48);

		RelativeLayout.LayoutParams layoutParams2 = null;

		for (int i = 0; i < tallavoHolder.nameViews.length; i++) {
			layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_START);

			if (i > 0) {
				layoutParams2.addRule(RelativeLayout.BELOW, tallavoHolder.nameViews[i - 1].getId());
			}

			tallavoHolder.nameViews[i] = new TextView(parent.getContext());

			// Given a fixed resource id; with a single name view per holder the BELOW chain is
			// never used.
			tallavoHolder.nameViews[i].setId(R.id.anchorView);
			tallavoHolder.nameViews[i].setCompoundDrawablesRelative(null, null, drawable, null);
			tallavoHolder.nameViews[i].setCompoundDrawablePadding(margin >> 1);
			tallavoHolder.nameViews[i].setLayoutParams(layoutParams2);
			tallavoHolder.nameViews[i].setPaddingRelative(margin, 0, 0, 0);
			tallavoHolder.nameViews[i].setGravity(Gravity.CENTER_VERTICAL);
			// The text color changes with touch state, using the same four-color pattern as the
			// backgrounds.
			tallavoHolder.nameViews[i].setTextColor(Global.getTouchColorStateList(parent.getContext(), new int[]{
					R.color.GrayAlphaAA, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor
			}));
			tallavoHolder.nameViews[i].setTextSize(Utils.getTextSize(18, isFillScreen));
			tallavoHolder.nameViews[i].setMaxLines(2);
			tallavoHolder.nameViews[i].setEllipsize(TextUtils.TruncateAt.END);

			rootView.addView(tallavoHolder.nameViews[i]);
		}

		return tallavoHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TallavoHolder tallavoHolder = (TallavoHolder) holder;

		final JSONObject jsonObject = Utils.getJSONObjectInJA(mJsonArray, position);

		boolean isFirst = (position == 0) ? true : false;
		// A single row is both first and last, so it gets both outer margins and both border
		// styles.
		boolean isLast = (position == (getItemCount() - 1)) ? true : false;

		final int margin = tallavoHolder.itemView.getResources().getDimensionPixelSize(R.dimen.dip16);
		((RelativeLayout.LayoutParams) tallavoHolder.nameViews[0].getLayoutParams()).topMargin = isFirst ? margin : 0;
		((RelativeLayout.LayoutParams) tallavoHolder.nameViews[0].getLayoutParams()).bottomMargin = isLast ? margin : 0;

		StorageInteractor tallavoInteractor = StorageInteractor.getInstance();

		tallavoHolder.nameViews[0].setText(tallavoInteractor.optName(jsonObject));
		// The stroke style depends on isFirst and isLast, which is why edits refresh neighboring
		// rows.
		tallavoHolder.nameViews[0].setBackground(Global.getStrokeStyleBackground(tallavoHolder.itemView.getContext(), metrics, isFirst, isLast));

		//设置状态和图标
		boolean isFillScreen = DisplayUtils.isFillScreen(metrics, 480);
		int iconSize = isFillScreen ? tallavoHolder.itemView.getResources().getDimensionPixelSize(R.dimen.dip48) : tallavoHolder.itemView.getResources().getDimensionPixelSize(R.dimen.dip40);

		Drawable drawable = null;
		String hardwareId = tallavoInteractor.optAddress(jsonObject);
		// hardwareId must be non-null here. A "Tallavo-" prefix always shows connected; otherwise
		// the stored state decides.
		if (hardwareId.startsWith("Tallavo-")) {
			drawable = ContextCompat.getDrawable(tallavoHolder.itemView.getContext(), R.drawable.tallavo_status_connected);
		} else {
			// States at or above STATE_COMPLETE count as connected; lower values show the
			// disconnected icon.
			if (tallavoInteractor.optAppDefineDeviceState(jsonObject) >= TallavoBLE.STATE_COMPLETE) {
				drawable = ContextCompat.getDrawable(tallavoHolder.itemView.getContext(), R.drawable.tallavo_status_connected);
			} else {
				drawable = ContextCompat.getDrawable(tallavoHolder.itemView.getContext(), R.drawable.tallavo_status_disconnected);
			}
		}
		if (mode == FLAG_TALLAVO_SCAN) {//扫描不需要这个图标
			drawable = null;
		}

		if (null != drawable) {
			drawable.setBounds(0, 0, iconSize - margin, iconSize - margin);
			// Replaces only the start drawable and keeps the end slot, which holds the arrow set
			// in onCreateViewHolder.
			tallavoHolder.nameViews[0].setCompoundDrawablesRelative(drawable, null, tallavoHolder.nameViews[0].getCompoundDrawablesRelative()[2], null);
		}
	}

	public class TallavoHolder extends CustomRecyclerAdapter.ViewHolder {

		/**
		 * One name row per holder; bind code reads only index 0.
		 */
		public TextView[] nameViews = new TextView[1];

		public TallavoHolder(View itemView) {
			super(itemView);
		}
	}
}
