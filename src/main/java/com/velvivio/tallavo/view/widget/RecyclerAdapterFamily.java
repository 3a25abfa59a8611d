/*
 * Lists family members in a RecyclerView, with an optional run of invitation cards placed before
 * the member cards. Adapter positions below getHeaderItemCount are header rows, and every later
 * position is shifted down by that count to index mJsonArray. onCreateViewHolder builds the card
 * views in code. onBindViewHolder fills them from JSON through StorageInteractor and loads avatars
 * asynchronously, applying a result only while the holder still shows the same URL. Header button
 * taps are posted to mHandler as messages, and the header data, count and tag live in fields set
 * through the public setters.
 */
package com.velvivio.tallavo.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on CustomRecyclerAdapter, using its inherited mJsonArray as the body rows, mItemWidth as
 * the card width and mHandler as the target for header taps.
 */
public class RecyclerAdapterFamily extends CustomRecyclerAdapter {

    /**
     * Values for headerTag: onBindViewHolder picks the invitation title and first button text by
     * them, and any other value leaves those texts unchanged.
     */
    public static final int TAG_FAMILY = 10;
    public static final int TAG_CAREGIVER = 11;

    /**
     * View type returned for header positions; body positions use whatever the base adapter's
     * getItemViewType returns.
     */
    public static final int      TYPE_HEADER          = 1;
    /**
     * Reminder status codes compared in onBindViewHolder alongside the codes held in Global; 3
     * selects the taken text, colour and icon, and 5 the skipped text.
     */
    public static final int      FAMILY_STATUS_TAKEN  = 3;
    public static final int      FAMILY_STATUS_SKIP   = 5;

    /**
     * Number of header rows to show: -1 shows one row per element of headerData, and
     * getHeaderItemCount uses any other value as given.
     */
    public int headerDisplayCount = - 1;// -1 = Show all
    /**
     * Expected to be TAG_FAMILY or TAG_CAREGIVER, to choose the header texts.
     */
    public int headerTag;
    /**
     * Header source; this class reads only its length and its element 0.
     */
    public JSONArray headerData;

    /**
     * Screen metrics used for centring the card, padding and corner radii; if no WindowManager is
     * returned they stay unfilled.
     */
    public final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Fills displayMetrics from the default display once, so later display changes are not seen by
     * this adapter.
     */
    public RecyclerAdapterFamily(Context context)
    {
        super(context);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(null != wm)
            wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Returns 0 whenever headerData is null or empty, whatever headerDisplayCount holds. Otherwise
     * -1 gives the full length and any other count is returned unclamped. For example, 3 elements
     * with count -1 give 3, and with count 1 give 1.
     */
    public final int getHeaderItemCount()
    {
        return (null == headerData || 0 == headerData.length()) ? 0 : (-1 == headerDisplayCount) ? headerData.length() : headerDisplayCount;
    }

    public JSONArray getHeaderData()
    {
        return headerData;
    }

    @Override
    public int getItemCount()
    {
        int count = getHeaderItemCount();

        // Headers come first, so 1 header row and 4 members give 5 items; a null mJsonArray counts
        // as no body rows.
        return count + (null == mJsonArray ? 0 : mJsonArray.length());
    }

    @Override
    public int getItemViewType(int position)
    {
        // This and getOffsetPositionInBody both rely on the header rows taking the lowest
        // positions.
        return (position < getHeaderItemCount()) ? TYPE_HEADER: super.getItemViewType(position);
    }

    public int getOffsetPositionInBody(int position)
    {
        // Maps an adapter position to an index in mJsonArray: with 2 header rows, position 2
        // becomes index 0. Header positions give negative results, so this is meant for body rows
        // only.
        return (position - getHeaderItemCount());
    }

    /**
     * Builds the whole card in code for each view type; the holder fields are assigned here, and
     * binding only changes their content.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Resources res          = parent.getContext().getResources();
        // Chooses the size variant passed to Utils.getTextSize for the labels and buttons below.
        boolean   isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);
        int       bottomMargin = res.getDimensionPixelSize(R.dimen.dip16);

        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the card: with a 1080 px wide screen and a 1000 px item width, each side margin
        // is (1080 - 1000) >> 1 = 40 px.
        params.setMarginStart(((displayMetrics.widthPixels - mItemWidth) >> 1));
        params.setMarginEnd(params.getMarginStart());
        params.bottomMargin = bottomMargin;

        // Two dp converted to pixels and truncated, so density 2.75 gives 5 px. It serves as
        // content padding and card elevation before each branch reassigns it to 16 dp.
        int padding          = (int)(displayMetrics.density * 2);
        int avatarLayoutSize = res.getDimensionPixelSize(R.dimen.dip96);
        int actionBtnHeight  = res.getDimensionPixelSize(R.dimen.dip48);
        FrameLayout parentView = new CardView(parent.getContext());
        // Pressed feedback is drawn as the card foreground, a drawable resolved from the theme's
        // selectableItemBackground through Utils.getAttributeResource.
        parentView.setForeground(ContextCompat.getDrawable(parent.getContext(), Utils.getAttributeResource(parent.getContext(), android.R.attr.selectableItemBackground, R.drawable.selector_background_btn_rect_none_light_corners3)));
        parentView.setLayoutParams(params);
        ((CardView)parentView).setPreventCornerOverlap(true);
        ((CardView)parentView).setContentPadding(padding, padding, padding, padding);
        ((CardView)parentView).setRadius(Global.getRoundNarrowRadius(displayMetrics));
        ((CardView)parentView).setCardElevation(padding);
        ((CardView)parentView).setClickable(true);

        // A RelativeLayout fills the card width and holds every child view of either type.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        layout.setLayoutParams(layoutParams);
        parentView.addView(layout);

        if(TYPE_HEADER == viewType)
        {
            final HeaderViewHolder holder = new HeaderViewHolder(parentView);
            // From here padding means 16 dp, and its half (padding >> 1) is the margin used
            // throughout.
            padding = res.getDimensionPixelSize(R.dimen.dip16);
            // Square 96 dp avatar pinned to the start and centred vertically.
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(avatarLayoutSize, avatarLayoutSize);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams1.setMargins(padding >> 1, padding >> 1, padding >> 1, padding >> 1);
            holder.avatar = new ImageView(parent.getContext());
            holder.avatar.setId(View.generateViewId());
            holder.avatar.setLayoutParams(layoutParams1);
            holder.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(holder.avatar);

            layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Title and buttons sit in a PercentRelativeLayout to the end of the avatar, so the
            // buttons can be sized by percentage.
            layoutParams1.addRule(RelativeLayout.END_OF, holder.avatar.getId());
            layoutParams1.setMarginEnd(padding >> 1);
            RelativeLayout containerLayout = new PercentRelativeLayout(parent.getContext());
            containerLayout.setLayoutParams(layoutParams1);
            layout.addView(containerLayout);

            layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams1.topMargin = padding >> 1;
            holder.title = new TextView(parent.getContext());
            holder.title.setId(View.generateViewId());
            holder.title.setLayoutParams(layoutParams1);
            holder.title.setGravity(Gravity.CENTER_VERTICAL);
            holder.title.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.TextColor));
            holder.title.setTextSize(Utils.getTextSize(16, isFillScreen));
            containerLayout.addView(holder.title);

            // Buttons are built in index order because button 1 is placed END_OF button 0, whose
            // id must already exist.
            for(int i = 0; i < holder.actionButtons.length; ++i)
            {
                PercentRelativeLayout.LayoutParams layoutParams2 = new PercentRelativeLayout.LayoutParams(0, actionBtnHeight);
                // A width of 0 with widthPercent 0.5 lets the PercentRelativeLayout give each
                // button half the container width.
                layoutParams2.getPercentLayoutInfo().widthPercent = 0.5f;
                // Each button sits below the title and is pulled to the bottom of the container.
                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams2.addRule(RelativeLayout.BELOW, holder.title.getId());
                if (0 == i)
                    layoutParams2.setMarginEnd(padding >> 1);
                else
                    layoutParams2.addRule(RelativeLayout.END_OF, holder.actionButtons[i - 1].getId());
                layoutParams2.bottomMargin= padding >> 1;

                holder.actionButtons[i] = new Button(parent.getContext());
                holder.actionButtons[i].setId(View.generateViewId());
                // The first button gets the default touch background; the second gets one built
                // from the GrayAlphaAA and WarningColor resources with narrow rounded corners.
                if(0 == i)
                    holder.actionButtons[i].setBackground(Global.getTouchBackground(parent.getContext(), displayMetrics));
                else if(1 == i)
                    holder.actionButtons[i].setBackground(Global.getTouchBackground(parent.getContext(),
                        new int[]{R.color.GrayAlphaAA, R.color.WarningColor, R.color.WarningColor, R.color.WarningColor},
                        Global.getRoundNarrowRadius(displayMetrics),
                        ContextCompat.getColorStateList(parent.getContext(), R.color.ColorControlNormal),
                        null));
                holder.actionButtons[i].setLayoutParams(layoutParams2);
                holder.actionButtons[i].setPaddingRelative(0, 0, 0, 0);
                holder.actionButtons[i].setTextColor(ContextCompat.getColor(parent.getContext(), R.color.ColorControlNormal));
                holder.actionButtons[i].setTextSize(Utils.getTextSize(16, isFillScreen));
                // Long texts wrap to two lines and then end in an ellipsis.
                holder.actionButtons[i].setMaxLines(2);
                holder.actionButtons[i].setEllipsize(TextUtils.TruncateAt.END);
                containerLayout.addView(holder.actionButtons[i]);
            }

            return holder;
        }
        else
        {
            // Body card holds an avatar, a status icon beside it and four stacked labels.
            final BodyViewHolder holder = new BodyViewHolder(parentView);
            padding = res.getDimensionPixelSize(R.dimen.dip16);
            // The body avatar is 75 dp square, smaller than the 96 dp header avatar.
            int avatarSize = res.getDimensionPixelSize(R.dimen.dip75);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams1.setMargins(padding >> 1, padding >> 1, padding >> 1, padding >> 1);
            holder.avatar = new ImageView(parent.getContext());
            holder.avatar.setId(View.generateViewId());
            holder.avatar.setLayoutParams(layoutParams1);
            holder.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(holder.avatar);

            // The status icon is a square as tall as the 48 dp button height, placed after the
            // avatar; its vertical rules are added once the labels exist.
            layoutParams1 = new RelativeLayout.LayoutParams(actionBtnHeight, actionBtnHeight);
            layoutParams1.addRule(RelativeLayout.END_OF, holder.avatar.getId());
            layoutParams1.setMarginEnd(padding >> 1);
            holder.statusIcon = new ImageView(parent.getContext());
            holder.statusIcon.setId(View.generateViewId());
            holder.statusIcon.setLayoutParams(layoutParams1);
            holder.statusIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(holder.statusIcon);

            // Label 0 runs from the avatar to the end. Labels 1 to 3 start after the status icon
            // and each sits below the one before it, so the loop must run in index order.
            for(int i = 0; i < holder.labels.length; ++i)
            {
                layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if(0 == i)
                    layoutParams1.addRule(RelativeLayout.END_OF, holder.avatar.getId());
                else
                {
                    layoutParams1.addRule(RelativeLayout.END_OF, holder.statusIcon.getId());
                    layoutParams1.addRule(RelativeLayout.BELOW, holder.labels[i - 1].getId());
                }
                layoutParams1.setMarginEnd(padding >> 1);
                // Only the first label gets a top margin; the first and last labels get a bottom
                // margin.
                if(0 == i) {
                    layoutParams1.topMargin = padding >> 1;
                    layoutParams1.bottomMargin = padding >> 1;
                }
                else if((holder.labels.length - 1) == i)
                    layoutParams1.bottomMargin= padding >> 1;
                holder.labels[i] = new TextView(parent.getContext());
                holder.labels[i].setId(View.generateViewId());
                holder.labels[i].setLayoutParams(layoutParams1);
                holder.labels[i].setGravity(Gravity.CENTER_VERTICAL);
                holder.labels[i].setTextColor(ContextCompat.getColor(parent.getContext(), R.color.TextColor));
                // With four labels, labels 0 and 1 use 18 through Utils.getTextSize and label 3
                // uses 17. Label 2 uses a fixed 32 that does not pass through that helper.
                if(2 == i)
                    holder.labels[i].setTextSize(32f);
                else if((holder.labels.length - 1) == i)
                    holder.labels[i].setTextSize(Utils.getTextSize(17, isFillScreen));
                else
                    holder.labels[i].setTextSize(Utils.getTextSize(18, isFillScreen));
                // Label 0 may wrap to two lines; the others stay on one line and truncate at the
                // end.
                if(0 == i) {
                    holder.labels[i].setMaxLines(2);
                }
                else
                    holder.labels[i].setSingleLine(true);
                holder.labels[i].setEllipsize(TextUtils.TruncateAt.END);
                layout.addView(holder.labels[i]);
            }

            // Done after the loop because the label ids are needed. The params object set earlier
            // is edited in place: the icon goes under label 0 and aligns its bottom with the last
            // label, so it spans the rows of labels 1 to 3.
            layoutParams1 = (RelativeLayout.LayoutParams)holder.statusIcon.getLayoutParams();
            layoutParams1.addRule(RelativeLayout.BELOW, holder.labels[0].getId());
            layoutParams1.addRule(RelativeLayout.ALIGN_BOTTOM, holder.labels[holder.labels.length - 1].getId());

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        // The shared StorageInteractor reads every field used below from the JSON item.
        final StorageInteractor database        = StorageInteractor.getInstance();
        final Resources         res             = holder.itemView.getResources();

        if(TYPE_HEADER == getItemViewType(position))
        {
            // Every header row is bound from element 0 of headerData, the same object that button
            // taps send.
            final HeaderViewHolder holderHeader = (HeaderViewHolder)holder;

            //set data
            JSONObject item       = Utils.getJSONObjectInJA(headerData, 0);
            String strAvatarUrl  = database.optFamiliesMemberAvatarUrl(item);
            // headerTag selects the title wording and the first button text. The second button
            // gets the decline text in both cases, and other tags leave all three texts as they
            // were.
            switch(headerTag)
            {
                case TAG_FAMILY:
                    holderHeader.title.setText(res.getString(R.string.family_invitation_family, database.optFamiliesMemberName(item)));
                    holderHeader.actionButtons[0].setText(res.getString(R.string.common_accept));
                    holderHeader.actionButtons[1].setText(res.getString(R.string.common_decline));
                    break;
                case TAG_CAREGIVER:
                    holderHeader.title.setText(res.getString(R.string.family_invitation_caregiver, database.optFamiliesMemberName(item)));
                    holderHeader.actionButtons[0].setText(res.getString(R.string.common_review));
                    holderHeader.actionButtons[1].setText(res.getString(R.string.common_decline));
                    break;
                default:
                    break;
            }

            //set avatar
            holderHeader.avatar.setTag(R.id.tag, strAvatarUrl);
            // The URL is stored in the view tag just above for the callback to compare against.
            // The placeholder is shown and the shadow background cleared first, so a recycled view
            // does not keep the previous avatar while the new one loads.
            holderHeader.avatar.setImageDrawable(ContextCompat.getDrawable(holderHeader.itemView.getContext(), R.drawable.common_img_empty_avatar));
            holderHeader.avatar.setBackgroundResource(0);
            // Requests the image from the remote source only, using the avatar's layout height as
            // the size.
            ImageProcessor.getImageAsyncRemoteOnly(holderHeader.itemView.getContext(),
                    strAvatarUrl,
                    holderHeader.avatar.getLayoutParams().height,
                    new ImageProcessor.OnLoadImageListener(){
                        @Override
                        public void onLoadImageComplete(int status, String imagePath, Bitmap bitmap)
                        {
                            // Applies the bitmap only when four things hold: the holder is still
                            // bound, its tag still equals the requested path (the view has not
                            // been rebound to another URL), the status is not -1, and a
                            // bitmap was returned.
                            if(RecyclerView.NO_POSITION != holderHeader.getAdapterPosition()
                                    && holderHeader.avatar.getTag(R.id.tag).equals(imagePath)
                                    && -1 != status
                                    && null != bitmap)
                            {
                                // crop the longer side so that a centred square remains
                                int offsetX = Math.abs(bitmap.getWidth() - bitmap.getHeight()) >> 1;
                                // Worked example: a 300 x 200 bitmap gives offsetX 50, so the
                                // rectangle runs from 50, 0 to 250, 200, a 200 x 200 square. A
                                // square bitmap gives offsetX 0 and is used whole.
                                holderHeader.avatar.setImageBitmap(
                                        ImageProcessor.drawBitmapRoundRect(bitmap,
                                                bitmap.getWidth() > bitmap.getHeight() ? offsetX : 0,
                                                bitmap.getHeight() > bitmap.getWidth() ? offsetX : 0,
                                                bitmap.getWidth() - (bitmap.getWidth() > bitmap.getHeight() ? offsetX : 0),
                                                bitmap.getHeight() - (bitmap.getHeight() > bitmap.getWidth() ? offsetX : 0),
                                                bitmap.getConfig(), Global.getRoundRadius(bitmap.getWidth(), bitmap.getHeight())));
                                // The shadow background is added only once a loaded image is
                                // shown.
                                holderHeader.avatar.setBackground(ContextCompat.getDrawable(holderHeader.avatar.getContext(), R.drawable.circle_shadow_for_avatar));
                            }
                        }
                    });

            //set listener
            holderHeader.actionButtons[0].setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // With no handler set, the tap does nothing. Otherwise it sends what=0 for the
                    // first button and obj as the header member.
                    if(null != mHandler)
                        mHandler.sendMessage(Message.obtain(mHandler, 0, item));
                }
            });
            // Sends what=1 for the second button, with the same member as obj.
            holderHeader.actionButtons[1].setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if(null != mHandler)
                        mHandler.sendMessage(Message.obtain(mHandler, 1, item));
                }
            });
        }
        else
        {
            final BodyViewHolder holderBody = (BodyViewHolder)holder;

            //set data
            JSONObject  item       = Utils.getJSONObjectInJA(mJsonArray, getOffsetPositionInBody(position));
            // The body item index is the position shifted past the header rows.
            String strAvatarUrl    = database.optFamiliesMemberAvatarUrl(item);
            // Colours and the status icon are reset first because a recycled holder keeps the
            // previous row's state and only some branches below set them again.
            for(int i = 0; i < holderBody.labels.length; ++i)
                holderBody.labels[i].setTextColor(ContextCompat.getColor(holderBody.itemView.getContext(), R.color.TextColor));
            holderBody.statusIcon.setVisibility(View.GONE);
            holderBody.statusIcon.setImageDrawable(null);
            // A member with no uuid shows only label 0, filled from optFamiliesMemberPhone with
            // the unregistered text passed as its second argument.
            if(TextUtils.isEmpty(database.optFamiliesMemberUuid(item))) //unregistered member
            {
                holderBody.labels[1].setVisibility(View.GONE);
                holderBody.labels[2].setVisibility(View.GONE);
                holderBody.labels[3].setVisibility(View.GONE);
                holderBody.labels[0].setText(database.optFamiliesMemberPhone(item, res.getString(R.string.family_unregistered)));
            }
            else
            {
                // Labels 1 to 3 are hidden when there is no reminder timestamp, or when the member
                // has neither the receive nor the access permission.
                if(TextUtils.isEmpty(database.optFamilyReminderTimestamp(item))
                        || !(database.optFamiliesPermissionCanReceive(item) || database.optFamiliesPermissionCanAccess(item)))
                {
                    holderBody.labels[1].setVisibility(View.GONE);
                    holderBody.labels[2].setVisibility(View.GONE);
                    holderBody.labels[3].setVisibility(View.GONE);
                }
                else
                {
                    holderBody.labels[2].setVisibility(View.VISIBLE);
                    holderBody.labels[3].setVisibility(View.VISIBLE);
                    // Status -1 hides the status label but keeps the date and time. Each known
                    // code sets the label 1 text, all label colours and the icon. A code that
                    // matches none of the five cases leaves label 1 visible with its earlier text
                    // and the default colour.
                    final int statusCode = database.optIntFamilyReminderStatus(item);
                    if(-1 == statusCode)
                        holderBody.labels[1].setVisibility(View.GONE);
                    else
                    {
                        holderBody.labels[1].setVisibility(View.VISIBLE);
                        // Missed: expired colour, with the missed icon shown.
                        if(Global.FAMILY_STATUS_MISSED == statusCode)
                        {
                            holderBody.statusIcon.setVisibility(View.VISIBLE);
                            for(int i = 0; i < holderBody.labels.length; ++i)
                                holderBody.labels[i].setTextColor(ContextCompat.getColor(holderBody.itemView.getContext(), R.color.ThemeColorExpired));
                            holderBody.labels[1].setText(res.getString(R.string.family_list_label_missed));
                            holderBody.statusIcon.setImageDrawable(ContextCompat.getDrawable(holderBody.itemView.getContext(), R.drawable.family_missed));
                        }
                        else if(Global.FAMILY_STATUS_DOSE_DUE == statusCode)
                        {
                            // Dose due: alarm colour and no icon.
                            holderBody.statusIcon.setVisibility(View.GONE);
                            for(int i = 0; i < holderBody.labels.length; ++i)
                                holderBody.labels[i].setTextColor(ContextCompat.getColor(holderBody.itemView.getContext(), R.color.ThemeColorAlarm));
                            holderBody.labels[1].setText(res.getString(R.string.family_list_label_dose_due));
                            holderBody.statusIcon.setImageDrawable(null);
                        }
                        else if(FAMILY_STATUS_TAKEN == statusCode)
                        {
                            // Taken: theme colour, with the taken icon shown.
                            holderBody.statusIcon.setVisibility(View.VISIBLE);
                            for(int i = 0; i < holderBody.labels.length; ++i)
                                holderBody.labels[i].setTextColor(ContextCompat.getColor(holderBody.itemView.getContext(), R.color.ThemeColor));
                            holderBody.labels[1].setText(res.getString(R.string.family_list_label_taken));
                            holderBody.statusIcon.setImageDrawable(ContextCompat.getDrawable(holderBody.itemView.getContext(), R.drawable.family_taken));
                        }
                        else if(Global.FAMILY_STATUS_NEXT == statusCode)
                        {
                            // Next dose: theme colour and no icon.
                            holderBody.statusIcon.setVisibility(View.GONE);
                            for(int i = 0; i < holderBody.labels.length; ++i)
                                holderBody.labels[i].setTextColor(ContextCompat.getColor(holderBody.itemView.getContext(), R.color.ThemeColor));
                            holderBody.labels[1].setText(res.getString(R.string.family_list_label_next_dose));
                            holderBody.statusIcon.setImageDrawable(null);
                        }
                        else if(FAMILY_STATUS_SKIP == statusCode)
                        {
                            // Skipped: alarm colour and no icon, the same look as dose due apart
                            // from the label text.
                            holderBody.statusIcon.setVisibility(View.GONE);
                            for(int i = 0; i < holderBody.labels.length; ++i)
                                holderBody.labels[i].setTextColor(ContextCompat.getColor(holderBody.itemView.getContext(), R.color.ThemeColorAlarm));
                            holderBody.labels[1].setText(res.getString(R.string.family_list_label_skipped));
                            holderBody.statusIcon.setImageDrawable(null);
                        }
                    }
                }
                // The stored timestamp is multiplied by 1000, turning seconds into milliseconds,
                // before formatting. Element 0 of the result goes to label 2 and element 1 to
                // label 3. These texts are set for every registered member, even when labels 2 and
                // 3 are hidden.
                String[] dateTimeInfo = Global.getScheduleTimeAndDateForDisplay(holderBody.itemView.getContext(), database.optLongFamilyReminderTimestamp(item) * 1000L, 0);
                // Registered members show their name in label 0; unregistered ones show the phone
                // text set earlier.
                holderBody.labels[0].setText(database.optFamiliesMemberName(item));
                holderBody.labels[2].setText(dateTimeInfo[0]);
                holderBody.labels[3].setText(dateTimeInfo[1]);
            }

            //set avatar
            holderBody.avatar.setTag(R.id.tag, strAvatarUrl);
            // Same placeholder reset and async load as the header avatar, sized by the 75 dp body
            // avatar height.
            holderBody.avatar.setImageDrawable(ContextCompat.getDrawable(holderBody.itemView.getContext(), R.drawable.common_img_empty_avatar));
            holderBody.avatar.setBackgroundResource(0);
            ImageProcessor.getImageAsyncRemoteOnly(holderBody.itemView.getContext(),
                    strAvatarUrl,
                    holderBody.avatar.getLayoutParams().height,
                    new ImageProcessor.OnLoadImageListener(){
                        @Override
                        public void onLoadImageComplete(int status, String imagePath, Bitmap bitmap)
                        {
                            // Same four checks as the header callback, so a result that arrives
                            // after the holder was rebound to another URL is dropped.
                            if(RecyclerView.NO_POSITION != holderBody.getAdapterPosition()
                                    && holderBody.avatar.getTag(R.id.tag).equals(imagePath)
                                    && -1 != status
                                    && null != bitmap)
                            {
                                // crop the longer side so that a centred square remains
                                int offsetX = Math.abs(bitmap.getWidth() - bitmap.getHeight()) >> 1;
                                holderBody.avatar.setImageBitmap(
                                        ImageProcessor.drawBitmapRoundRect(bitmap,
                                                bitmap.getWidth() > bitmap.getHeight() ? offsetX : 0,
                                                bitmap.getHeight() > bitmap.getWidth() ? offsetX : 0,
                                                bitmap.getWidth() - (bitmap.getWidth() > bitmap.getHeight() ? offsetX : 0),
                                                bitmap.getHeight() - (bitmap.getHeight() > bitmap.getWidth() ? offsetX : 0),
                                                bitmap.getConfig(), Global.getRoundRadius(bitmap.getWidth(), bitmap.getHeight())));
                                holderBody.avatar.setBackground(ContextCompat.getDrawable(holderBody.itemView.getContext(), R.drawable.circle_shadow_for_avatar));
                            }
                        }
                    });
        }
    }

    /**
     * Replaces the header source without notifying the adapter; the new count and types apply when
     * the list next queries them.
     */
    public void setHeaderData(JSONArray headerData){
        this.headerData = headerData;
    }

    /**
     * -1 shows every header element; any other number sets the header row count directly while
     * headerData is non-empty. No notification is made.
     */
    public void setHeaderDisplayCount(int num){
        headerDisplayCount = num;
    }

    /**
     * Read at bind time, so it affects only header rows bound after the call.
     */
    public void setHeaderTag(int tag){
        this.headerTag      = tag;
    }

    /**
     * Holder for an invitation row; onCreateViewHolder creates and assigns its views.
     */
    public class HeaderViewHolder extends ViewHolder
    {
        public ImageView avatar;
        public TextView  title;
        public Button[]  actionButtons;

        public HeaderViewHolder(View parent) {
            super(parent);

            // Two slots: index 0 is the accept or review button, sending what 0, and index 1 the
            // decline button, sending what 1.
            actionButtons = new Button[2];
        }
    }

    /**
     * Holder for a member row, filled by onCreateViewHolder.
     */
    public class BodyViewHolder extends ViewHolder
    {
        public ImageView     avatar;
        public ImageView     statusIcon;
        public TextView[]    labels;

        public BodyViewHolder(View parent) {
            super(parent);

            // Four labels: 0 holds the name or phone, 1 the status text, and 2 and 3 the two parts
            // of the formatted reminder time.
            labels = new TextView[4];
        }
    }
}
