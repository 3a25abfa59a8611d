/*
 * Binds a Record onto the GKI detail view, which has a bar and four labels, one per GKI level
 * colour. setRecord stores the record, raises dirty bit 0x1 and requests a rebind, and
 * invalidateAll sets bit 0x2. executeBindings then snapshots and clears those bits and, if either
 * was set, recomputes every view property from the record. The record's levelColorRes picks which
 * label is highlighted and tints the bar, while its gki value sets the bar's height fraction and
 * visibility. mDirtyFlags is shared state guarded by synchronizing on this.
 */
package com.velvivio.tallavo.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;

public class ViewMeasurementDetailInfoGkiBindingImpl extends ViewMeasurementDetailInfoGkiBinding {

    /**
     * Maps each guideline's view id to its slot in the 12-entry bindings array, slots 6 to 11;
     * slots 0 to 5 hold the root, the bar and the four labels, found through their binding tags.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.divider1, 6);
        sViewsWithIds.put(R.id.divider2, 7);
        sViewsWithIds.put(R.id.divider3, 8);
        sViewsWithIds.put(R.id.divider4, 9);
        sViewsWithIds.put(R.id.divider5, 10);
        sViewsWithIds.put(R.id.divider6, 11);
    }
    /**
     * Root LinearLayout, kept only so its binding tag can be cleared in the constructor.
     */
    @NonNull
    public final android.widget.LinearLayout mboundView0;
    /**
     * Label highlighted when the level colour is GKI_level1.
     */
    @NonNull
    public final android.widget.TextView mboundView2;
    /**
     * Label highlighted when the level colour is GKI_level2.
     */
    @NonNull
    public final android.widget.TextView mboundView3;
    /**
     * Label highlighted when the level colour is GKI_level3.
     */
    @NonNull
    public final android.widget.TextView mboundView4;
    /**
     * Label highlighted when the level colour is GKI_level4.
     */
    @NonNull
    public final android.widget.TextView mboundView5;
    /**
     * Bit 0x1 marks a new record and bit 0x2 a full invalidation; starting at -1 marks everything
     * dirty until the constructor's invalidateAll sets it to 0x2.
     */
    public long mDirtyFlags = -1;

    public ViewMeasurementDetailInfoGkiBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Scans root for the views this layout binds and fills a 12-slot array indexed as
        // described by sViewsWithIds and the layout's tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, null, sViewsWithIds));
    }
    private ViewMeasurementDetailInfoGkiBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[1]
            , (androidx.constraintlayout.widget.Guideline) bindings[6]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (androidx.constraintlayout.widget.Guideline) bindings[8]
            , (androidx.constraintlayout.widget.Guideline) bindings[9]
            , (androidx.constraintlayout.widget.Guideline) bindings[10]
            , (androidx.constraintlayout.widget.Guideline) bindings[11]
            );
        // The tags used to locate views during mapping are cleared now that each view is held in a
        // field.
        this.bar.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        // Ties the root view to this binding, so a later bind on the same root can return this
        // binding instead of creating another.
        setRootTag(root);
        // Makes the first executeBindings apply every property even before any record has been
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because executeBindings treats bits 0x1 and 0x2 alike
                // through the 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any remaining dirty bit, from setRecord or invalidateAll, means executeBindings
            // still has work to do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // 3 is the id of the record variable
        if (3 == variableId) {
            setRecord((com.velvivio.tallavo.model.api.response.Record) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Reached directly or through setVariable with id 3.
     */
    @Override
    public void setRecord(@Nullable com.velvivio.tallavo.model.api.response.Record Record) {
        this.mRecord = Record;
        synchronized(this) {
            // Locked so this update cannot interleave with executeBindings, which reads and clears
            // the flags under the same lock.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of the record property, then schedules executeBindings instead of
        // updating views at once, so several quick setRecord calls lead to one pending rebind.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable local fields are registered, since the constructor passes 0, so no field
        // change ever needs handling.
        return false;
    }

    /**
     * Computes every value into locals before touching any view, then writes all view properties
     * in one block at the end.
     */
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock: a setRecord that arrives while views are being
        // updated sets 0x1 again and triggers another pass rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int recordLevelColorRes = 0;
        java.lang.Double gkiDoubleValue = null;
        // Read once, so the whole pass uses a single record even if setRecord replaces the field
        // midway.
        com.velvivio.tallavo.model.api.response.Record record = mRecord;
        boolean recordGkiHasCaseDouble = false;
        int viewBarInt8 = 0;
        boolean recordLevelColorResIsGKILevel1 = false;
        boolean recordLevelColorResIsGKILevel2 = false;
        boolean recordLevelColorResIsGKILevel3 = false;
        boolean recordLevelColorResIsGKILevel4 = false;
        Drawable recordLevelColorResIsGKILevel1ViewTextView1DrawableAndroidDrawableRadius8Rectangle = null;
        double recordGkiUnboxed = 0.0;
        int recordLevelColorResIsGKILevel1ViewTextView1AndroidColorDarker_grayViewTextView1ColorTextColor = 0;
        int recordLevelColorResIsGKILevel2ViewTextView2ColorTextColorViewTextView2AndroidColorDarker_gray = 0;
        Drawable recordLevelColorResIsGKILevel2ViewTextView2DrawableRadius8RectangleViewTextView2DrawableRadius8RectangleStroke = null;
        double recordGkiDouble11 = 0.0;
        int recordLevelColorResIsGKILevel3ViewTextView3ColorTextColorViewTextView3AndroidColorDarker_gray = 0;
        Drawable recordLevelColorResIsGKILevel3TextView3DrawableRadius8RectangleTextView3DrawableRadius8RectangleStroke = null;
        Drawable recordLevelColorResIsGKILevel4ViewTextView4DrawableRadius8RectangleViewTextView4DrawableRadius8RectangleStroke = null;
        int viewRootContextGetColorRecordLevelColorRes = 0;
        int recordLevelColorResIsGKILevel4MboundView5ColorTextColorMboundView5AndroidColorDarker_gray = 0;

        // A new record (0x1) and invalidateAll (0x2) both recompute every value, and the 0x3 mask
        // tests for either.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null record gki stays null, and safeUnbox turns that into 0.0 below.
                if (record != null) {
                    // read record.levelColorRes
                    recordLevelColorRes = record.getLevelColorRes();
                    // read record.gki
                    gkiDoubleValue = record.getGki();
                }


                // read record.levelColorRes == @color/GKI_level1
                recordLevelColorResIsGKILevel1 = (recordLevelColorRes) == (R.color.GKI_level1);
                // read record.levelColorRes == @color/GKI_level2
                recordLevelColorResIsGKILevel2 = (recordLevelColorRes) == (R.color.GKI_level2);
                // read record.levelColorRes == @color/GKI_level3
                recordLevelColorResIsGKILevel3 = (recordLevelColorRes) == (R.color.GKI_level3);
                // read record.levelColorRes == @color/GKI_level4
                recordLevelColorResIsGKILevel4 = (recordLevelColorRes) == (R.color.GKI_level4);
                // read view.root.getContext().getColor(record.levelColorRes)
                viewRootContextGetColorRecordLevelColorRes = getRoot().getContext().getColor(recordLevelColorRes);
                // read safeUnbox(record.gki)
                recordGkiUnboxed = ViewDataBinding.safeUnbox(gkiDoubleValue);


            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResIsGKILevel1) {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x10000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResIsGKILevel2) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResIsGKILevel3) {
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x1000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResIsGKILevel4) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40000L;
                }
            }


                // read record.levelColorRes == @color/GKI_level1 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                recordLevelColorResIsGKILevel1ViewTextView1DrawableAndroidDrawableRadius8Rectangle = recordLevelColorResIsGKILevel1 ? androidx.appcompat.content.res.AppCompatResources.getDrawable(mboundView2.getContext(), R.drawable.radius8_rectangle_stroke) : androidx.appcompat.content.res.AppCompatResources.getDrawable(mboundView2.getContext(), R.drawable.radius8_rectangle);
                // read record.levelColorRes == @color/GKI_level1 ? @color/TextColor : @android:color/darker_gray
                recordLevelColorResIsGKILevel1ViewTextView1AndroidColorDarker_grayViewTextView1ColorTextColor = recordLevelColorResIsGKILevel1 ? ViewDataBinding.getColorFromResource(mboundView2, R.color.TextColor) : ViewDataBinding.getColorFromResource(mboundView2, android.R.color.darker_gray);
                // read record.levelColorRes == @color/GKI_level2 ? @color/TextColor : @android:color/darker_gray
                recordLevelColorResIsGKILevel2ViewTextView2ColorTextColorViewTextView2AndroidColorDarker_gray = recordLevelColorResIsGKILevel2 ? ViewDataBinding.getColorFromResource(mboundView3, R.color.TextColor) : ViewDataBinding.getColorFromResource(mboundView3, android.R.color.darker_gray);
                // read record.levelColorRes == @color/GKI_level2 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                recordLevelColorResIsGKILevel2ViewTextView2DrawableRadius8RectangleViewTextView2DrawableRadius8RectangleStroke = androidx.appcompat.content.res.AppCompatResources.getDrawable(mboundView3.getContext(), recordLevelColorResIsGKILevel2 ? R.drawable.radius8_rectangle_stroke : R.drawable.radius8_rectangle);
                // read record.levelColorRes == @color/GKI_level3 ? @color/TextColor : @android:color/darker_gray
                recordLevelColorResIsGKILevel3ViewTextView3ColorTextColorViewTextView3AndroidColorDarker_gray = recordLevelColorResIsGKILevel3 ? ViewDataBinding.getColorFromResource(this.mboundView4, R.color.TextColor) : ViewDataBinding.getColorFromResource(this.mboundView4, android.R.color.darker_gray);
                boolean recordLevelColorResIsGKILevel3TextView3DrawableRadius8RectangleTextView3DrawableRadius8RectangleStroke2 = recordLevelColorResIsGKILevel3;
                // read record.levelColorRes == @color/GKI_level3 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                recordLevelColorResIsGKILevel3TextView3DrawableRadius8RectangleTextView3DrawableRadius8RectangleStroke = androidx.appcompat.content.res.AppCompatResources.getDrawable(recordLevelColorResIsGKILevel3TextView3DrawableRadius8RectangleTextView3DrawableRadius8RectangleStroke2 ? this.mboundView4.getContext() : this.mboundView4.getContext(), recordLevelColorResIsGKILevel3TextView3DrawableRadius8RectangleTextView3DrawableRadius8RectangleStroke2 ? R.drawable.radius8_rectangle_stroke : R.drawable.radius8_rectangle);
                // read record.levelColorRes == @color/GKI_level4 ? @color/TextColor : @android:color/darker_gray
                recordLevelColorResIsGKILevel4MboundView5ColorTextColorMboundView5AndroidColorDarker_gray = recordLevelColorResIsGKILevel4 ? ViewDataBinding.getColorFromResource(this.mboundView5, R.color.TextColor) : ViewDataBinding.getColorFromResource(this.mboundView5, android.R.color.darker_gray);
                // read record.levelColorRes == @color/GKI_level4 ? @drawable/radius8_rectangle_stroke : @drawable/radius8_rectangle
                recordLevelColorResIsGKILevel4ViewTextView4DrawableRadius8RectangleViewTextView4DrawableRadius8RectangleStroke = androidx.appcompat.content.res.AppCompatResources.getDrawable(mboundView5.getContext(), recordLevelColorResIsGKILevel4 ? R.drawable.radius8_rectangle_stroke : R.drawable.radius8_rectangle);
                // read safeUnbox(record.gki) / 11
                recordGkiDouble11 = recordGkiUnboxed / ((double) 11);
                // read safeUnbox(record.gki) == 0
                recordGkiHasCaseDouble = (recordGkiUnboxed) == (((double) 0));


            if((dirtyFlags & 0x3L) != 0) {
                if(recordGkiHasCaseDouble) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
                // read (safeUnbox(record.gki) == 0) ? View.GONE : View.VISIBLE
                viewBarInt8 = recordGkiHasCaseDouble ? android.view.View.GONE : android.view.View.VISIBLE;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Background tint lists need API 21, so on older builds the bar's tint is left
            // unchanged.
            if (getBuildSdkInt() >= 21) {

                // Tints the bar with the colour resolved from levelColorRes, so it matches the
                // highlighted label.
                this.bar.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(viewRootContextGetColorRecordLevelColorRes));
            }
            // Example: a gki of 0.0, or a null gki, hides the bar with GONE; any other value, even
            // a negative one, leaves it VISIBLE.
            this.bar.setVisibility(viewBarInt8);
            // The height fraction is gki divided by 11: for example gki 5.5 gives 0.5 and gki 11
            // gives 1.0, while values above 11 pass on as fractions above 1.0.
            com.velvivio.tallavo.view.widget.DataBindingAdapter.setHeightPercent(this.bar, recordGkiDouble11);
            // Example: if levelColorRes equals R.color.GKI_level1, this label gets
            // radius8_rectangle_stroke and TextColor, while the labels for levels 2 to 4 get
            // radius8_rectangle and darker_gray; a colour that matches no level leaves all four
            // grey.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView2, recordLevelColorResIsGKILevel1ViewTextView1DrawableAndroidDrawableRadius8Rectangle);
            this.mboundView2.setTextColor(recordLevelColorResIsGKILevel1ViewTextView1AndroidColorDarker_grayViewTextView1ColorTextColor);
            // The same rule for GKI_level2: this label is highlighted only when that colour is the
            // record's level colour.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView3, recordLevelColorResIsGKILevel2ViewTextView2DrawableRadius8RectangleViewTextView2DrawableRadius8RectangleStroke);
            this.mboundView3.setTextColor(recordLevelColorResIsGKILevel2ViewTextView2ColorTextColorViewTextView2AndroidColorDarker_gray);
            // For a record at GKI_level3 this is the only label that gets the stroke background.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView4, recordLevelColorResIsGKILevel3TextView3DrawableRadius8RectangleTextView3DrawableRadius8RectangleStroke);
            this.mboundView4.setTextColor(recordLevelColorResIsGKILevel3ViewTextView3ColorTextColorViewTextView3AndroidColorDarker_gray);
            // Last of the four labels; since levelColorRes can equal only one distinct colour id,
            // at most one label is highlighted per pass.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView5, recordLevelColorResIsGKILevel4ViewTextView4DrawableRadius8RectangleViewTextView4DrawableRadius8RectangleStroke);
            this.mboundView5.setTextColor(recordLevelColorResIsGKILevel4MboundView5ColorTextColorMboundView5AndroidColorDarker_gray);
        }
    }
}
