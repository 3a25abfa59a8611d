/*
 * Fills a RecyclerView with fixed-height rows, each showing the name of one entry in the inherited
 * JSON array, with a square icon slot at the row's end. onCreateViewHolder builds the row in code
 * with a width of mItemWidth from the base adapter and lays the text to the start of the icon.
 * When a RecyclerAdapterSchedule is linked, onBindViewHolder asks it for the weekdays already used
 * by the entry's uuid and disables the text once all seven are taken.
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

import org.json.JSONObject;

public class RecyclerAdapterSheet extends CustomRecyclerAdapter {

    /**
     * Set through setRecyclerAdapterSchedule; while it is null, binding skips the weekday check
     * entirely.
     */
    public RecyclerAdapterSchedule scheduleAdapter;

    public void setRecyclerAdapterSchedule(RecyclerAdapterSchedule scheduleAdapter) {
        this.scheduleAdapter = scheduleAdapter;
    }

    /**
     * Read once in the constructor from the default display; it only decides isFillScreen when
     * rows are created.
     */
    public final DisplayMetrics displayMetrics = new DisplayMetrics();

    public RecyclerAdapterSheet(Context context) {
        super(context);
        WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager != null) mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public int getItemCount() {
        // Each JSON array element is one row; a null array gives an empty list.
        return (mJsonArray == null) ? 0 : mJsonArray.length();
    }

    @Override
    public CustomRecyclerAdapter.ViewHolder onCreateRowViewHolder(ViewGroup parent, int viewType) {
        // Delegates so the base adapter's row hook and RecyclerView's create hook produce the same
        // SheetViewHolder.
        return onCreateViewHolder(parent, viewType);
    }

    @Override
    public SheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Resources resources = parent.getContext().getResources();
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);

        // root view holder
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The row width comes from mItemWidth in the base adapter rather than from the parent,
        // while the height wraps the content.
        RelativeLayout root_relativeLayout = new RelativeLayout(parent.getContext());
        root_relativeLayout.setBackground(ContextCompat.getDrawable(parent.getContext(), Utils.getAttributeResource(parent.getContext(), android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
        root_relativeLayout.setLayoutParams(layoutParams);
        // RecyclerView view holder
        SheetViewHolder viewHolder = new SheetViewHolder(root_relativeLayout);

        int dip16 = resources.getDimensionPixelSize(R.dimen.dip16);
        // itemHeight also sets the icon to a square of the same size, dip56 on fill screens and
        // dip48 otherwise.
        int itemHeight = isFillScreen ? resources.getDimensionPixelSize(R.dimen.dip56) : resources.getDimensionPixelSize(R.dimen.dip48);

        // set component
        RelativeLayout.LayoutParams relativeLayoutParams;
        // Images are created before the texts because each text's START_OF rule needs the id of
        // the image at the same index; both arrays have one slot.
        for (int i = 0; i < viewHolder.imageViews.length; i++) {
            // first icon image
            relativeLayoutParams = new RelativeLayout.LayoutParams(itemHeight, itemHeight);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            viewHolder.imageViews[i] = new ImageView(parent.getContext());
            viewHolder.imageViews[i].setId(View.generateViewId());
            viewHolder.imageViews[i].setLayoutParams(relativeLayoutParams);
            viewHolder.imageViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            root_relativeLayout.addView(viewHolder.imageViews[i]);

        }

        for (int i = 0; i < viewHolder.textViews.length; i++) {
            relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            relativeLayoutParams.addRule(RelativeLayout.START_OF, viewHolder.imageViews[i].getId());

            // The dip16 margins keep the text off the row's start edge and away from the icon at
            // its end.
            relativeLayoutParams.setMarginStart(dip16);
            relativeLayoutParams.setMarginEnd(dip16);

            viewHolder.textViews[i] = new TextView(parent.getContext());
            viewHolder.textViews[i].setId(R.id.anchorView);
            viewHolder.textViews[i].setLayoutParams(relativeLayoutParams);
            viewHolder.textViews[i].setGravity(Gravity.CENTER_VERTICAL);
            viewHolder.textViews[i].setTextColor(Global.getTouchColorStateList(
                    parent.getContext(),
                    new int[] {R.color.GrayAlphaAA, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor}
            ));
            // The text size is 18 scaled by isFillScreen, larger than the 16 used by the pill
            // rows.
            viewHolder.textViews[i].setTextSize(Utils.getTextSize(18f, isFillScreen));
            viewHolder.textViews[i].setMaxLines(2);
            viewHolder.textViews[i].setEllipsize(TextUtils.TruncateAt.END);
            root_relativeLayout.addView(viewHolder.textViews[i]);
        }
        return viewHolder;
    }

    public class SheetViewHolder extends CustomRecyclerAdapter.ViewHolder {
        public TextView[] textViews = new TextView[1];
        public ImageView[] imageViews = new ImageView[1];
        public SheetViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SheetViewHolder viewHolder = (SheetViewHolder)holder;
        // Utils.getJSONObjectInJA fetches the entry for this position; its uuid and name are read
        // through StorageInteractor.
        JSONObject jsonObject = Utils.getJSONObjectInJA(mJsonArray, position);

        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        if (scheduleAdapter != null) {
            // The union is compared after its commas are removed: "1,2,3,4,5,6,7" becomes
            // "1234567", seven characters, so the row is disabled, while "1,3,5" gives three and
            // keeps it enabled.
            String weekday = scheduleAdapter.getWeekdayUnionFormDeviceId(storageInteractor.optUuid(jsonObject));
            // every day of the week already scheduled
            if (weekday != null && weekday.replace(",", "").length() == 7) {
                viewHolder.textViews[0].setEnabled(false);
            } else {
                // Enabling again is needed because holders are recycled after a disabled row. When
                // scheduleAdapter is null, the enabled state is left as it was.
                viewHolder.textViews[0].setEnabled(true);
            }
        }
        // The name is set whether or not the row was disabled above, so full rows stay visible but
        // disabled.
        viewHolder.textViews[0].setText(storageInteractor.optName(jsonObject));
    }
}
