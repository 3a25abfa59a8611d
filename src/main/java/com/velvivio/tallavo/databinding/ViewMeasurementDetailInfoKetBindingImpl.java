/*
 * Renders one Record as a ketone gauge. A bar is sized from the ketone value divided by 5.5 and
 * tinted with the record's level color. Of five level labels, the one whose KT_level color matches
 * the record gets the stroked background and TextColor, and the rest get the plain background and
 * darker gray. setRecord and invalidateAll only set bits in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits under the object lock and, when bit 0x1
 * (record set) or 0x2 (invalidate all) is present, recomputes every value and pushes it to the
 * views.
 */
package com.velvivio.tallavo.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;
import com.velvivio.tallavo.view.widget.DataBindingAdapter;

public class ViewMeasurementDetailInfoKetBindingImpl extends ViewMeasurementDetailInfoKetBinding  {

    /**
     * Maps the six divider Guideline IDs to slots 7 through 12 of the bindings array; slots 0
     * through 6 hold the container, bar and level labels found through the layout's tags, which is
     * why 13 slots are needed in all.
     */
    @Nullable
    public static final SparseIntArray sViewIdIndexes;
    static {
        sViewIdIndexes = new SparseIntArray();
        sViewIdIndexes.put(R.id.divider1, 7);
        sViewIdIndexes.put(R.id.divider2, 8);
        sViewIdIndexes.put(R.id.divider3, 9);
        sViewIdIndexes.put(R.id.divider4, 10);
        sViewIdIndexes.put(R.id.divider5, 11);
        sViewIdIndexes.put(R.id.divider6, 12);
    }
    // views
    @NonNull
    public final LinearLayout container;
    /**
     * The five level labels come from bindings slots 2 to 6 in level order, first to fifth.
     */
    @NonNull
    public final TextView fifthLevelText;
    @NonNull
    public final TextView firstLevelText;
    @NonNull
    public final TextView fourthLevelText;
    @NonNull
    public final TextView secondLevelText;
    @NonNull
    public final TextView thirdLevelText;

    /**
     * Walks the inflated view tree once into a 13-slot array, then hands that array to the private
     * constructor.
     */
    public ViewMeasurementDetailInfoKetBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, null, sViewIdIndexes));
    }
    /**
     * Casts each slot to its view type; these indexes must agree with sViewIdIndexes and the
     * layout's tags, or the casts fail when the layout is inflated.
     */
    private ViewMeasurementDetailInfoKetBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (View) bindings[1]
            , (Guideline) bindings[7]
            , (Guideline) bindings[8]
            , (Guideline) bindings[9]
            , (Guideline) bindings[10]
            , (Guideline) bindings[11]
            , (Guideline) bindings[12]
            );
        // Clearing the tags removes the markers used for mapping, so they do not stay on the views
        // as ordinary tags.
        this.bar.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.fifthLevelText = (TextView) bindings[6];
        this.fifthLevelText.setTag(null);
        this.firstLevelText = (TextView) bindings[2];
        this.firstLevelText.setTag(null);
        this.fourthLevelText = (TextView) bindings[5];
        this.fourthLevelText.setTag(null);
        this.secondLevelText = (TextView) bindings[3];
        this.secondLevelText.setTag(null);
        this.thirdLevelText = (TextView) bindings[4];
        this.thirdLevelText.setTag(null);
        // setRootTag ties this binding to the root view; invalidateAll then schedules the first
        // bind, even before any record is supplied.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Replaces all flags with 0x2 instead of OR-ing it in; executeBindings treats that bit like a
     * record change and redraws every view.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Reads the flags under the same lock the writers use, so a bit set on another thread is seen
     * here.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only variable id 3, the record, is accepted; any other id is ignored and reported back as
     * false so the caller knows it was not set.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (3 == variableId) {
            setRecord((Record) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The field is stored before the dirty bit is set, so a rebind triggered by that bit reads the
     * new record; notifyPropertyChanged(3) informs listeners registered on that property id.
     */
    @Override
    public void setRecord(@Nullable Record Record) {
        this.mRecord = Record;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    /**
     * No observable fields are registered (the local field count passed up is 0), so field changes
     * never trigger a rebind.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Copies and zeroes the flags as one locked step, so a setRecord that arrives during a bind
     * sets a fresh bit and leads to another pass instead of being lost.
     */
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean bar_isl1 = false;
        boolean bar_isl2 = false;
        boolean bar_isl3 = false;
        boolean bar_isl4 = false;
        boolean bar_isl5 = false;
        double mRecordKetoneDouble = 0;
        double mRecordKetoneUnboxed = 0;
        int mRecordLevelColorRes = 0;
        int mRecordRootContextColorMRecordLevelColorRes = 0;
        Drawable firstLevelTextOverride = null;
        Drawable secondLevelTextOverride = null;
        Drawable thirdLevelTextOverride = null;
        Drawable fourthLevelTextOverride = null;
        Drawable fifthLevelTextOverride = null;
        int firstLevelTextColorRes = 0;
        int secondLevelTextColorRes = 0;
        int thirdLevelTextColorRes = 0;
        int fourthLevelTextColorRes = 0;
        int fifthLevelTextColorRes = 0;
        Record mRecord = this.mRecord;
        Double mRecordKetone = null;

        // Mask 0x3 covers both the record bit 0x1 and the invalidate bit 0x2, so either one makes
        // every value below be recomputed.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null record the ketone stays null and safeUnbox turns it into 0, and
                // levelColorRes stays 0, so all five KT_level comparisons below yield false.
                if (mRecord != null) {
                    // read record.ketone
                    mRecordKetone = mRecord.getKetone();
                    // read record.levelColorRes
                    mRecordLevelColorRes = mRecord.getLevelColorRes();
                }


                // read safeUnbox(record.ketone)
                mRecordKetoneUnboxed = safeUnbox(mRecordKetone);
                // read record.levelColorRes == @color/KT_level4
                bar_isl4 = (mRecordLevelColorRes) == (R.color.KT_level4);
                // read record.levelColorRes == @color/KT_level5
                bar_isl5 = (mRecordLevelColorRes) == (R.color.KT_level5);
                // read record.levelColorRes == @color/KT_level2
                bar_isl2 = (mRecordLevelColorRes) == (R.color.KT_level2);
                // read record.levelColorRes == @color/KT_level3
                bar_isl3 = (mRecordLevelColorRes) == (R.color.KT_level3);
                // read root.getContext().getColor(record.levelColorRes)
                mRecordRootContextColorMRecordLevelColorRes = getRoot().getContext().getColor(mRecordLevelColorRes);
            // read record.levelColorRes == @color/KT_level1
            bar_isl1 = (mRecordLevelColorRes) == (R.color.KT_level1);
            if((dirtyFlags & 0x3L) != 0) {
                if(bar_isl4) {
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x40000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(bar_isl5) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(bar_isl2) {
                        dirtyFlags |= 0x2000L;
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                        dirtyFlags |= 0x100000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(bar_isl3) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x4000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(bar_isl1) {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x10000L;
                }
            }

                // read ((safeUnbox(record.ketone)) / (5.5))
                mRecordKetoneDouble = ((mRecordKetoneUnboxed) / (5.5));

                // read bar_isl4 ? @color/TextColor : @android:color/darker_gray
                fourthLevelTextColorRes = ((bar_isl4) ? (getColorFromResource(fourthLevelText, R.color.TextColor)) : (getColorFromResource(fourthLevelText, android.R.color.darker_gray)));
                // read bar_isl4 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                fourthLevelTextOverride = ((bar_isl4) ? (AppCompatResources.getDrawable(fourthLevelText.getContext(), R.drawable.radius8_rectangle_stroke)) : (AppCompatResources.getDrawable(fourthLevelText.getContext(), R.drawable.radius8_rectangle)));

                // read bar_isl5 ? @color/TextColor : @android:color/darker_gray
                fifthLevelTextColorRes = ((bar_isl5) ? (getColorFromResource(fifthLevelText, R.color.TextColor)) : (getColorFromResource(fifthLevelText, android.R.color.darker_gray)));
                // read bar_isl5 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                fifthLevelTextOverride = ((bar_isl5) ? (AppCompatResources.getDrawable(fifthLevelText.getContext(), R.drawable.radius8_rectangle_stroke)) : (AppCompatResources.getDrawable(fifthLevelText.getContext(), R.drawable.radius8_rectangle)));

                // read bar_isl2 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                secondLevelTextOverride = ((bar_isl2) ? (AppCompatResources.getDrawable(secondLevelText.getContext(), R.drawable.radius8_rectangle_stroke)) : (AppCompatResources.getDrawable(secondLevelText.getContext(), R.drawable.radius8_rectangle)));
                // read bar_isl2 ? @color/TextColor : @android:color/darker_gray
                secondLevelTextColorRes = getColorFromResource(secondLevelText, ((bar_isl2) ? (R.color.TextColor) : (android.R.color.darker_gray)));

                // read bar_isl3 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                thirdLevelTextOverride = ((bar_isl3) ? (AppCompatResources.getDrawable(thirdLevelText.getContext(), R.drawable.radius8_rectangle_stroke)) : (AppCompatResources.getDrawable(thirdLevelText.getContext(), R.drawable.radius8_rectangle)));
                // read bar_isl3 ? @color/TextColor : @android:color/darker_gray
                thirdLevelTextColorRes = ((bar_isl3) ? (getColorFromResource(thirdLevelText, R.color.TextColor)) : (getColorFromResource(thirdLevelText, android.R.color.darker_gray)));

                // read bar_isl1 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                firstLevelTextOverride = AppCompatResources.getDrawable(firstLevelText.getContext(), ((bar_isl1) ? (R.drawable.radius8_rectangle_stroke) : (R.drawable.radius8_rectangle)));
                // read bar_isl1 ? @color/TextColor : @android:color/darker_gray
                firstLevelTextColorRes = ((bar_isl1) ? (getColorFromResource(firstLevelText, R.color.TextColor)) : (getColorFromResource(firstLevelText, android.R.color.darker_gray)));
        }

            // Views are written only when the record or invalidate bit was set; otherwise the
            // computed defaults are never applied.
            if ((dirtyFlags & 0x3L) != 0) {

                // setBackgroundTintList exists on View only from API 21, so on older devices the
                // bar keeps its untinted background.
                if (getBuildSdkInt() >= 21) {
                    // api target 21

                    this.bar.setBackgroundTintList(Converters.convertColorToColorStateList(mRecordRootContextColorMRecordLevelColorRes));
                }
                // The bar height receives ketone / 5.5; for example a ketone of 2.75 gives 0.5 and
                // 5.5 gives 1.0.
                DataBindingAdapter.setHeightPercent(this.bar, mRecordKetoneDouble);
                // At most one label matches, since all five comparisons test the same
                // levelColorRes against distinct color resources; for example KT_level3 selects
                // thirdLevelText, and the other four get radius8_rectangle and darker_gray.
                ViewBindingAdapter.setBackground(this.firstLevelText, firstLevelTextOverride);
                this.firstLevelText.setTextColor(firstLevelTextColorRes);
                ViewBindingAdapter.setBackground(this.secondLevelText, secondLevelTextOverride);
                this.secondLevelText.setTextColor(secondLevelTextColorRes);
                ViewBindingAdapter.setBackground(this.thirdLevelText, thirdLevelTextOverride);
                this.thirdLevelText.setTextColor(thirdLevelTextColorRes);
                ViewBindingAdapter.setBackground(this.fourthLevelText, fourthLevelTextOverride);
                this.fourthLevelText.setTextColor(fourthLevelTextColorRes);
                ViewBindingAdapter.setBackground(this.fifthLevelText, fifthLevelTextOverride);
                this.fifthLevelText.setTextColor(fifthLevelTextColorRes);
            }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
