/*
 * Builds RecyclerView rows entirely in code and fills them in one of two layouts, chosen by
 * displayMode at construction: FLAG_PILLS shows pill entries from the inherited JSON array, and
 * FLAG_PILL_INFO shows label/value rows from the inherited 2D string array. onCreateViewHolder
 * nests a content RelativeLayout inside a padded root and places two TextViews in it, whose sides
 * swap between the modes; in info mode it also adds a Switch. onBindViewHolder then sets the text
 * for each position and draws a stroke background on the content layout, with the first and last
 * rows flagged. Both methods branch on displayMode, so holders built under one mode only bind
 * correctly under that same mode.
 */
package com.velvivio.tallavo.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.history.HistoryInfo;

import java.util.Locale;

import org.json.JSONObject;

public class RecyclerAdapterSchedulePill extends CustomRecyclerAdapter {

    /**
     * The two accepted displayMode values; any other value makes getItemCount return 0, so no rows
     * are shown.
     */
    public static final int FLAG_PILLS = 0;
    public static final int FLAG_PILL_INFO = 1;

    /**
     * Read on every create and bind call; changing it after holders exist leaves their layout in
     * the old mode while binding follows the new one.
     */
    public int displayMode;
    /**
     * Used only in FLAG_PILL_INFO binding, where false strips the touch background and disables
     * the row; it takes effect only when rows are next bound.
     */
    public boolean itemClickable = true;

    public void setItemClickable(boolean itemClickable) {
        this.itemClickable = itemClickable;
    }

    /**
     * Filled once in the constructor from the default display and not refreshed afterwards; it
     * stays at its defaults if no WindowManager is returned.
     */
    public final DisplayMetrics displayMetrics = new DisplayMetrics();

    public RecyclerAdapterSchedulePill(Context context, int displayMode) {
        super(context);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) wm.getDefaultDisplay().getMetrics(displayMetrics);
        this.displayMode = displayMode;
    }

    @Override
    public int getItemCount() {
        // The count comes from whichever source matches the mode: JSON array length for pills,
        // number of 2D array rows for info; a null source counts as 0.
        if (displayMode == FLAG_PILLS) {
            return (mJsonArray == null) ? 0 : mJsonArray.length();
        } else if (displayMode == FLAG_PILL_INFO) {
            return m2DArray == null ? 0 : m2DArray.length;
        }
        return 0;
    }

    @Override
    public CustomRecyclerAdapter.ViewHolder onCreateRowViewHolder(ViewGroup parent, int viewType) {
        // Delegates so that the base adapter's row hook and RecyclerView's create hook return the
        // same kind of holder.
        return onCreateViewHolder(parent, viewType);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Resources resources = parent.getContext().getResources();
        // isFillScreen picks the taller dip56 row height over dip48 and is passed on to
        // Utils.getTextSize.
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);
        int dip16 = resources.getDimensionPixelSize(R.dimen.dip16);

        // root view holder
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // dip16 start/end padding is applied to both this root and the inner content layout, so
        // the texts sit two dip16 steps in from each row edge.
        RelativeLayout root_relativeLayout = new RelativeLayout(parent.getContext());
        root_relativeLayout.setBackground(ContextCompat.getDrawable(parent.getContext(), Utils.getAttributeResource(parent.getContext(), android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
        root_relativeLayout.setLayoutParams(layoutParams);
        root_relativeLayout.setPaddingRelative(dip16, 0, dip16, 0);
        // RecyclerView view holder
        ViewHolder viewHolder = new ViewHolder(root_relativeLayout);

        // content root view
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // onBindViewHolder reaches this layout through textViews[0].getParent() to set the stroke
        // background, so the TextViews must stay its direct children.
        RelativeLayout content_relativeLayout = new RelativeLayout(parent.getContext());
        content_relativeLayout.setLayoutParams(relativeLayoutParams);
        content_relativeLayout.setPaddingRelative(dip16, 0, dip16, 0);
        root_relativeLayout.addView(content_relativeLayout);

        // set component
        int dip16_half = resources.getDimensionPixelSize(R.dimen.dip16) >> 1;
        int itemHeight = isFillScreen ? resources.getDimensionPixelSize(R.dimen.dip56) : resources.getDimensionPixelSize(R.dimen.dip48);

        // Index 0 is the wrap-content quantity or label view pinned to one edge; index 1 spans the
        // rest of the width beside it. In FLAG_PILLS view 0 is at the end with view 1 to its
        // start; in FLAG_PILL_INFO view 0 is at the start with view 1 to its end.
        for (int i = 0; i < viewHolder.textViews.length; i++) {
            int itemWidth = (i == 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            relativeLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            if (i == 0) {
                // adjust relative align direction
                relativeLayoutParams.addRule((displayMode == FLAG_PILLS) ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
            } else {
                // adjust relative align rule
                relativeLayoutParams.addRule((displayMode == FLAG_PILLS) ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_END);
                // This relies on textViews[0] already existing with its id, which holds only
                // because index 0 is created and given its id in the earlier loop pass.
                relativeLayoutParams.addRule((displayMode == FLAG_PILLS) ? RelativeLayout.START_OF : RelativeLayout.END_OF, viewHolder.textViews[0].getId());
            }

            viewHolder.textViews[i] = new TextView(parent.getContext());
            // A generated id is unique, so the START_OF / END_OF rule of view 1 resolves to this
            // view and not to another.
            viewHolder.textViews[i].setId(View.generateViewId());
            viewHolder.textViews[i].setLayoutParams(relativeLayoutParams);
            if (i == 0) {
                // The half padding goes on the side that faces the neighbouring text, for both
                // views in both modes, so the gap between them is two halves, one dip16.
                viewHolder.textViews[i].setPaddingRelative(
                        (displayMode == FLAG_PILLS) ? dip16_half : 0,
                        0,
                        (displayMode == FLAG_PILLS) ? 0 : dip16_half,
                        0
                );
            } else {
                viewHolder.textViews[i].setPaddingRelative(
                        (displayMode == FLAG_PILLS) ? 0 : dip16_half,
                        0,
                        (displayMode == FLAG_PILLS) ? dip16_half : 0,
                        0
                );
            }

            if (i == 0) {
                // Each text is pushed toward its outer row edge and centred vertically.
                viewHolder.textViews[i].setGravity(Gravity.CENTER_VERTICAL | ((displayMode == FLAG_PILLS) ? Gravity.END : Gravity.START));
            } else {
                viewHolder.textViews[i].setGravity(Gravity.CENTER_VERTICAL | ((displayMode == FLAG_PILLS) ? Gravity.START : Gravity.END));

                // add component part
                if (displayMode == FLAG_PILL_INFO) {
                    // The Switch gets the very same LayoutParams instance as textViews[1], so it
                    // fills the same slot; it starts INVISIBLE and is only shown by binding at
                    // position 3.
                    viewHolder.lowInventorySwitch.setLayoutParams(relativeLayoutParams);
                    viewHolder.lowInventorySwitch.setGravity(Gravity.CENTER_VERTICAL | ((displayMode == FLAG_PILLS) ? Gravity.START : Gravity.END));
                    content_relativeLayout.addView(viewHolder.lowInventorySwitch);
                    viewHolder.lowInventorySwitch.setVisibility(View.INVISIBLE);
                }
            }
            viewHolder.textViews[i].setTextColor(Global.getTouchColorStateList(
                    parent.getContext(),
                    new int[] {R.color.GrayAlphaAA, R.color.ThemeColor, R.color.ThemeColor, R.color.TextColor}
            ));
            viewHolder.textViews[i].setTextSize(Utils.getTextSize(16f, isFillScreen));
            // Long text wraps to at most two lines and then ends with an ellipsis; pill rows are
            // also cut by length at bind time.
            viewHolder.textViews[i].setMaxLines(2);
            viewHolder.textViews[i].setEllipsize(TextUtils.TruncateAt.END);

            if (displayMode == FLAG_PILL_INFO && i == 0) {
                content_relativeLayout.addView(viewHolder.textViews[i]);
            } else {
                content_relativeLayout.addView(viewHolder.textViews[i]);
            }

        }
        return viewHolder;
    }

    public class ViewHolder extends CustomRecyclerAdapter.ViewHolder {
        /**
         * Index 0 holds the quantity or label, index 1 the name or value; both are created in
         * onCreateViewHolder, not here.
         */
        public TextView[] textViews = new TextView[2];
        public Switch lowInventorySwitch;
        public ViewHolder(View v) {
            super(v);
            // Every holder gets a Switch, but it is added to the layout only in FLAG_PILL_INFO
            // mode; in pills mode it stays detached.
            lowInventorySwitch = new Switch(v.getContext());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (displayMode == FLAG_PILLS) {
            ViewHolder viewHolder = (ViewHolder)holder;

            JSONObject jsonObject = Utils.getJSONObjectInJA(mJsonArray, position);
            boolean isFirst = (position == 0);
            boolean isLast = (position == getItemCount() - 1);

            StorageInteractor storageInteractor = StorageInteractor.getInstance();

            // optAmount must return a numeric string, or parseDouble throws; "2" is shown as "2.0"
            // in the default locale's format, for example "2,0" where a comma is the decimal mark.
            double dosage = Double.parseDouble(storageInteractor.optAmount(jsonObject));
            String quantity = String.format(Locale.getDefault(), "%.1f", dosage);
            viewHolder.textViews[0].setText(quantity);

            String pillName = storageInteractor.optName(jsonObject);
            // The product name is preferred and the generic name used when it is empty; when both
            // are empty, only the pill name is shown with no second line.
            String ingredient = storageInteractor.optProductName(jsonObject).length() > 0 ?
                    storageInteractor.optProductName(jsonObject) : storageInteractor.optGenericName(jsonObject);
            if (ingredient.length() == 0) {
                viewHolder.textViews[1].setText(storageInteractor.optName(jsonObject));
            } else {
                // A 35-character name becomes its first 30 characters plus "...", 33 in all; the
                // ingredient is cut the same way at 40.
                pillName = (pillName.length() > 30) ? pillName.substring(0, 30) + "..." : pillName;
                ingredient = (ingredient.length() > 40) ? ingredient.substring(0, 40) + "..." : ingredient;

                SpannableString spannableString = new SpannableString(pillName + "\n" + ingredient);
                try {
                    // Both spans start at pillName.length(), which is the newline, so only the
                    // ingredient line turns gray and shrinks to 0.8 size.
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.GrayAlphaAA)), pillName.length(), spannableString.length(), 0);
                    spannableString.setSpan(new RelativeSizeSpan(0.8f), pillName.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception ignored) {}
                viewHolder.textViews[1].setText(spannableString);
            }
            ((ViewGroup)viewHolder.textViews[0].getParent()).setBackground(Global.getStrokeStyleBackground(viewHolder.itemView.getContext(), displayMetrics,
                    !(viewHolder.itemView.getContext() instanceof HistoryInfo) && isFirst, isLast));
        }
        else if (displayMode == FLAG_PILL_INFO) {
            ViewHolder viewHolder = (ViewHolder)holder;

            boolean isFirst = (position == 0);
            boolean isLast = (position == getItemCount() - 1);
            // Both branches set the background and enabled state because holders are reused, and a
            // row bound before may carry the other state.
            if (itemClickable) {
                viewHolder.itemView.setBackground(ContextCompat.getDrawable(viewHolder.itemView.getContext(), Utils.getAttributeResource(viewHolder.itemView.getContext(), android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
                viewHolder.itemView.setEnabled(true);
            } else {
                viewHolder.itemView.setBackground(null);
                viewHolder.itemView.setEnabled(false);
            }
            // Reset to the defaults on each bind, since position 3 swaps these two views and a
            // reused holder would otherwise keep the swap.
            viewHolder.textViews[1].setVisibility(View.VISIBLE);
            viewHolder.lowInventorySwitch.setVisibility(View.INVISIBLE);

            // The first row is always non-interactive, overriding the itemClickable choice made
            // above.
            if (isFirst) {
                viewHolder.itemView.setBackground(null);
                viewHolder.itemView.setEnabled(false);
            }

            // Each row must hold at least two strings: index 0 is the label, index 1 the value.
            String[] pillInfo = m2DArray[position];
            String refillTitle = holder.itemView.getResources().getString(R.string.schedule_pill_info_text_refill);

            viewHolder.textViews[0].setText(pillInfo[0]);

            // Position 2 is the quantity row: "", "--" or a value of 0 or less shows "--", while
            // "12" shows "12". When clickable, the refill title is placed in front with two spaces
            // and coloured ThemeColorExpired. Any other non-numeric value makes parseDouble throw.
            if (position == 2) {
                double quantity = (pillInfo[1].equals("") ||pillInfo[1].equals("--")) ? 0D : Double.parseDouble(pillInfo[1]);
                String quantityText = (quantity > 0) ? pillInfo[1] : "--";
                if (itemClickable) {
                    try {
                        SpannableString spannableString = new SpannableString(refillTitle + "  " + quantityText);
                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.ThemeColorExpired)), 0, refillTitle.length(), 0);
                        viewHolder.textViews[1].setText(spannableString);
                    } catch (Exception ignored) {}
                } else {
                    viewHolder.textViews[1].setText(quantityText);
                }
            } else {
                // On the other rows the sentinel "-1" is shown as "--"; any other value is shown
                // as it is.
                viewHolder.textViews[1].setText(!pillInfo[1].equals("-1") ? pillInfo[1] : "--");
            }
            ((ViewGroup)viewHolder.textViews[0].getParent()).setBackground(Global.getStrokeStyleBackground(viewHolder.itemView.getContext(), displayMetrics, isFirst, isLast));

            // Position 3 is the low-inventory row: the value text is made INVISIBLE but keeps its
            // space, and the Switch shows checked only for the exact string "true". Making the
            // Switch not clickable leaves it showing the stored state only.
            if (position == 3) {
                viewHolder.textViews[1].setVisibility(View.INVISIBLE);
                viewHolder.lowInventorySwitch.setVisibility(View.VISIBLE);
                boolean isLow = pillInfo[1].equals("true");
                viewHolder.lowInventorySwitch.setChecked(isLow);
                viewHolder.lowInventorySwitch.setClickable(false);
            }
        }
    }
}
