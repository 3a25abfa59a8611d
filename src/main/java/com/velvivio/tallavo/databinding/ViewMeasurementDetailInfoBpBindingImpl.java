/*
 * Binds one Record to a blood-pressure detail layout. It tints and sizes a systolic bar and a
 * diastolic bar from the record, outlines the card of the record's level, and darkens the text of
 * the stage cells that the readings fall into, leaving the rest gray. setRecord stores the record
 * and raises flag 0x1, and invalidateAll raises flag 0x2; both ask the framework for a rebind.
 * executeBindings later takes and clears those flags under the object lock and recomputes every
 * view property when either flag is set. The constructor and the static table share the 40-slot
 * index scheme that mapBindings fills once at construction.
 */
package com.velvivio.tallavo.databinding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;
import com.velvivio.tallavo.view.widget.DataBindingAdapter;

/**
 * Concrete binding whose per-record logic all lives in executeBindings. setVariable accepts only
 * one variable id, which routes to setRecord.
 */
public class ViewMeasurementDetailInfoBpBindingImpl extends ViewMeasurementDetailInfoBpBinding {

    /**
     * Lists views that have an id but no binding expression, and the array slot (23 to 39) that
     * mapBindings gives each one. The bound views fill slots 0 to 22.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.sys_title, 23);
        sViewsWithIds.put(R.id.sys_layout, 24);
        sViewsWithIds.put(R.id.sys_divider1, 25);
        sViewsWithIds.put(R.id.sys_divider2, 26);
        sViewsWithIds.put(R.id.sys_divider3, 27);
        sViewsWithIds.put(R.id.sys_divider4, 28);
        sViewsWithIds.put(R.id.sys_divider5, 29);
        sViewsWithIds.put(R.id.sys_divider6, 30);
        sViewsWithIds.put(R.id.dia_title, 31);
        sViewsWithIds.put(R.id.dia_layout, 32);
        sViewsWithIds.put(R.id.dia_divider1, 33);
        sViewsWithIds.put(R.id.dia_divider2, 34);
        sViewsWithIds.put(R.id.dia_divider3, 35);
        sViewsWithIds.put(R.id.dia_divider4, 36);
        sViewsWithIds.put(R.id.dia_divider5, 37);
        sViewsWithIds.put(R.id.dia_divider6, 38);
        sViewsWithIds.put(R.id.dia_divider7, 39);
    }
    /**
     * Pending-change bits: 0x1 means the record changed and 0x2 means a full invalidation. The -1
     * start value never survives construction, because the constructor's invalidateAll assigns 0x2
     * over it. Elsewhere the field is read and written only inside synchronized(this).
     */
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final ConstraintLayout mboundView0;
    /**
     * This field and the four container fields below are the stage cards. mboundView2, 6, 10, 14
     * and 18 take the stage 1 to stage 5 backgrounds respectively in executeBindings.
     */
    @NonNull
    public final ConstraintLayout mboundView10;
    @NonNull
    public final ConstraintLayout mboundView14;
    @NonNull
    public final ConstraintLayout mboundView18;
    @NonNull
    public final ConstraintLayout mboundView2;
    @NonNull
    public final ConstraintLayout mboundView6;

    /**
     * Walks the inflated tree once with mapBindings. The array is sized 40 so that every bound
     * view (slots 0 to 22) and every id-only view from sViewsWithIds (slots 23 to 39) gets a slot.
     * The array then goes to the private constructor.
     */
    public ViewMeasurementDetailInfoBpBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, null, sViewsWithIds));
    }
    /**
     * Hands the slot contents to the superclass as typed views and declares 0 observable local
     * fields, which is why onFieldChange never has anything to track. A slot holding a different
     * view type fails at its cast with ClassCastException.
     */
    private ViewMeasurementDetailInfoBpBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[22]
            , (androidx.constraintlayout.widget.Guideline) bindings[33]
            , (androidx.constraintlayout.widget.Guideline) bindings[34]
            , (androidx.constraintlayout.widget.Guideline) bindings[35]
            , (androidx.constraintlayout.widget.Guideline) bindings[36]
            , (androidx.constraintlayout.widget.Guideline) bindings[37]
            , (androidx.constraintlayout.widget.Guideline) bindings[38]
            , (androidx.constraintlayout.widget.Guideline) bindings[39]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[32]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[19]
            , (android.view.View) bindings[1]
            , (androidx.constraintlayout.widget.Guideline) bindings[25]
            , (androidx.constraintlayout.widget.Guideline) bindings[26]
            , (androidx.constraintlayout.widget.Guideline) bindings[27]
            , (androidx.constraintlayout.widget.Guideline) bindings[28]
            , (androidx.constraintlayout.widget.Guideline) bindings[29]
            , (androidx.constraintlayout.widget.Guideline) bindings[30]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[24]
            , (android.widget.TextView) bindings[23]
            );
        // Clears the binding tag on each of the 23 bound views: the two bars, six containers and
        // fifteen stage text views.
        this.diaBar.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView14 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView18 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[18];
        this.mboundView18.setTag(null);
        this.mboundView2 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView6 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[6];
        this.mboundView6.setTag(null);
        this.stage1Dia.setTag(null);
        this.stage1Sys.setTag(null);
        this.stage1Title.setTag(null);
        this.stage2Dia.setTag(null);
        this.stage2Sys.setTag(null);
        this.stage2Title.setTag(null);
        this.stage3Dia.setTag(null);
        this.stage3Sys.setTag(null);
        this.stage3Title.setTag(null);
        this.stage4Dia.setTag(null);
        this.stage4Sys.setTag(null);
        this.stage4Title.setTag(null);
        this.stage5Dia.setTag(null);
        this.stage5Sys.setTag(null);
        this.stage5Title.setTag(null);
        this.sysBar.setTag(null);
        // setRootTag links the root view back to this binding. invalidateAll must come after every
        // field is assigned, because the rebind it schedules reads all of them.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Assigns rather than ORs, so a pending 0x1 is dropped. That loses nothing, since 0x2 alone
     * already passes the 0x3 test in executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports true while either flag is still set. It turns false as soon as executeBindings
        // has copied and zeroed the field, even before the views are updated.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generic entry point for callers that only know the numeric id. Any id other than 3 leaves
     * the binding untouched and returns false. A non-Record value passed with id 3 fails at the
     * cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 3 is the binding id of the "record" variable
        if (3 == variableId) {
            setRecord((com.velvivio.tallavo.model.api.response.Record) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Null is accepted. executeBindings then sees null readings and 0 resource ids, so no level
     * card is outlined and both readings count as 0.
     */
    @Override
    public void setRecord(@Nullable com.velvivio.tallavo.model.api.response.Record Record) {
        this.mRecord = Record;
        // The record field is written before the flag is raised. A pass that sees bit 0x1 after
        // its own synchronized read therefore also sees the new record.
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners of property 3 on this binding hear of the change. requestRebind schedules
        // executeBindings instead of running it inline, so several setRecord calls in a row can
        // collapse into one pass.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    /**
     * No observable fields were registered (the constructor passed 0), so no field change ever
     * needs a rebind.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Recomputes every view property from mRecord in one pass. Bits above 0x3 are ORed only into
     * the local dirtyFlags copy, to note which side each comparison took, and later lines test
     * some of them. They are never written back to mDirtyFlags, so they do not leak into the next
     * pass.
     */
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Taking and zeroing the flags under the lock means a setRecord that arrives during this
        // pass raises a fresh bit and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local, so the whole pass works from one record even if setRecord
        // replaces it meanwhile.
        Record record = mRecord;
        // The defaults below reach the views only through the final block, which shares the same
        // 0x3 test as the blocks that compute them. Values are either all recomputed or none are
        // applied.
        float diastolicFloat = 0f;
        boolean stage3SysHighlighted = false;
        int safeUnboxRecordSystolic = 0;
        int safeUnboxRecordDiastolic = 0;
        int recordDiaColor = 0;
        int recordSysColor = 0;
        boolean systolicGe130 = false;
        boolean diastolicGe90 = false;
        boolean diastolicLt80 = false;
        boolean diastolicGe80 = false;
        boolean systolicLt120 = false;
        boolean systolicGe140 = false;
        boolean systolicGe120 = false;
        int stage1SysTextColor = 0;
        int stage1DiaTextColor = 0;
        int stage4TitleTextColor = 0;
        int stage5SysTextColor = 0;
        int stage1TitleTextColor = 0;
        int stage2TitleTextColor = 0;
        int stage3TitleTextColor = 0;
        int stage5TitleTextColor = 0;
        Drawable stage1Background = null;
        Drawable stage2Background = null;
        Drawable stage3Background = null;
        Drawable stage4Background = null;
        Drawable stage5Background = null;
        float sysHeightPercent = 0f;
        float diaHeightPercent = 0f;

        // Every bound value depends only on the record, so any record change (0x1) or full
        // invalidation (0x2) recomputes all of them.
        if ((dirtyFlags & 0x3L) != 0) {
            int recordLevelColorRes = 0;
            java.lang.Integer recordSystolic = null;
            java.lang.Integer recordDiastolic = null;
            int recordBloodPressureDiaColorRes = 0;
            int recordBloodPressureSysColorRes = 0;

                // Without a record the readings stay null and all three resource ids stay 0.
                if (record != null) {
                    // read record.levelColorRes
                    recordLevelColorRes = record.getLevelColorRes();
                    // read record.systolic
                    recordSystolic = record.getSystolic();
                    // read record.bloodPressureSysColorRes
                    recordBloodPressureSysColorRes = record.getBloodPressureSysColorRes();
                    // read record.diastolic
                    recordDiastolic = record.getDiastolic();
                    // read record.bloodPressureDiaColorRes
                    recordBloodPressureDiaColorRes = record.getBloodPressureDiaColorRes();
                }

                // The level is matched by comparing color resource ids. The five BP_level ids are
                // distinct, so at most one of these flags is true for a record, and that stage's
                // card and title are emphasised.
                boolean recordLevelColorResBPLevel4 = recordLevelColorRes == R.color.BP_level4;
                boolean recordLevelColorResBPLevel2 = recordLevelColorRes == R.color.BP_level2;
                boolean recordLevelColorResBPLevel1 = recordLevelColorRes == R.color.BP_level1;
                boolean recordLevelColorResBPLevel5 = recordLevelColorRes == R.color.BP_level5;
                boolean recordLevelColorResBPLevel3 = recordLevelColorRes == R.color.BP_level3;

                // safeUnbox turns a null Integer into 0, so a missing reading counts as 0 in every
                // threshold test below.
                safeUnboxRecordSystolic = ViewDataBinding.safeUnbox(recordSystolic);
                // Converts the record's color resource ids into color ints here, because the bar
                // tints further down need color values, not ids.
                recordSysColor = getRoot().getContext().getColor(recordBloodPressureSysColorRes);
                safeUnboxRecordDiastolic = ViewDataBinding.safeUnbox(recordDiastolic);
                recordDiaColor = getRoot().getContext().getColor(recordBloodPressureDiaColorRes);

            // This test always holds inside the outer 0x3 block. Each branch ORs a pair of bits
            // into the local copy to note which way the level-4 comparison went, and the following
            // blocks do the same for levels 2, 1, 5 and 3.
            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResBPLevel4) {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResBPLevel2) {
                        dirtyFlags |= 0x8000L;
                        dirtyFlags |= 0x20000000000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                        dirtyFlags |= 0x10000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResBPLevel1) {
                        dirtyFlags |= 0x80000L;
                        dirtyFlags |= 0x8000000000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                        dirtyFlags |= 0x4000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResBPLevel5) {
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x200000000L;
                }
                else {
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x100000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(recordLevelColorResBPLevel3) {
                        dirtyFlags |= 0x800000L;
                        dirtyFlags |= 0x80000000L;
                }
                else {
                        dirtyFlags |= 0x400000L;
                        dirtyFlags |= 0x40000000L;
                }
            }

                // Float copies feed the bar-height math. A null reading becomes 0f, matching what
                // safeUnbox gives the integer tests.
                float systolicFloat = recordSystolic != null ? recordSystolic.floatValue() : 0f;
                if (recordDiastolic != null) {
                    diastolicFloat = recordDiastolic.floatValue();
                }

                // the card of the current level gets the stroked background and the normal text color
                Context stage4Context = mboundView14.getContext();
                stage4Background = recordLevelColorResBPLevel4
                        ? AppCompatResources.getDrawable(stage4Context, R.drawable.radius8_rectangle_stroke)
                        : AppCompatResources.getDrawable(stage4Context, R.drawable.radius8_rectangle);
                stage4TitleTextColor = recordLevelColorResBPLevel4
                        ? getColorFromResource(stage4Title, R.color.TextColor)
                        : getColorFromResource(stage4Title, android.R.color.darker_gray);
                // Stages 2, 1, 5 and 3 follow the same rule as stage 4 above. Each title color is
                // resolved through its own title view, and each drawable is loaded with its own
                // card container's context.
                if (recordLevelColorResBPLevel2) {
                    stage2TitleTextColor = getColorFromResource(stage2Title, R.color.TextColor);
                } else {
                    stage2TitleTextColor = getColorFromResource(stage2Title, android.R.color.darker_gray);
                }
                stage2Background = AppCompatResources.getDrawable(mboundView6.getContext(),
                        recordLevelColorResBPLevel2 ? R.drawable.radius8_rectangle_stroke : R.drawable.radius8_rectangle);
                if (recordLevelColorResBPLevel1) {
                    stage1TitleTextColor = getColorFromResource(stage1Title, R.color.TextColor);
                } else {
                    stage1TitleTextColor = getColorFromResource(stage1Title, android.R.color.darker_gray);
                }
                stage1Background = AppCompatResources.getDrawable(mboundView2.getContext(),
                        recordLevelColorResBPLevel1 ? R.drawable.radius8_rectangle_stroke : R.drawable.radius8_rectangle);
                if (recordLevelColorResBPLevel5) {
                    stage5TitleTextColor = getColorFromResource(stage5Title, R.color.TextColor);
                } else {
                    stage5TitleTextColor = getColorFromResource(stage5Title, android.R.color.darker_gray);
                }
                stage5Background = AppCompatResources.getDrawable(mboundView18.getContext(),
                        recordLevelColorResBPLevel5 ? R.drawable.radius8_rectangle_stroke : R.drawable.radius8_rectangle);
                if (recordLevelColorResBPLevel3) {
                    stage3TitleTextColor = getColorFromResource(stage3Title, R.color.TextColor);
                } else {
                    stage3TitleTextColor = getColorFromResource(stage3Title, android.R.color.darker_gray);
                }
                stage3Background = AppCompatResources.getDrawable(mboundView10.getContext(),
                        recordLevelColorResBPLevel3 ? R.drawable.radius8_rectangle_stroke : R.drawable.radius8_rectangle);

                // Systolic thresholds. Together with the range tests further down, they light:
                // stage 1 above 180, stage 2 from 140 to 180, stage 3 from 130 to 139, stage 4
                // from 120 to 129 and stage 5 below 120.
                boolean systolicGt180 = safeUnboxRecordSystolic > 180;
                systolicGe140 = safeUnboxRecordSystolic >= 140;
                systolicGe120 = safeUnboxRecordSystolic >= 120;
                systolicLt120 = safeUnboxRecordSystolic < 120;
                systolicGe130 = safeUnboxRecordSystolic >= 130;
                // Diastolic thresholds. They light stage 1 above 120, stage 2 from 90 to 119 and
                // stage 3 from 80 to 89. Below 80, the systolic reading decides between stage 4
                // (systolic 120 or more) and stage 5 (systolic below 120).
                boolean diastolicGt120 = safeUnboxRecordDiastolic > 120;
                diastolicGe90 = safeUnboxRecordDiastolic >= 90;
                diastolicLt80 = safeUnboxRecordDiastolic < 80;
                diastolicGe80 = safeUnboxRecordDiastolic >= 80;

                // Offsets from the bottom of each bar's scale: systolic 150 gives 70 and diastolic
                // 90 gives 40.
                float systolicOffset = systolicFloat - 80f;
                float diastolicOffset = diastolicFloat - 50f;

            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= systolicGt180 ? 0x80000000000000L : 0x40000000000000L;
            }
            // Bit 0x8 (systolic at least 140), set here, is tested again when the stage 2 systolic
            // range is formed.
            if((dirtyFlags & 0x3L) != 0) {
                if(systolicGe140) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            // Bit 0x20 (systolic at least 120) is tested again for the stage 4 systolic range of
            // 120 to 129.
            if((dirtyFlags & 0x3L) != 0) {
                if(systolicGe120) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= systolicLt120 ? 0x200L : 0x100L;
            }
            // Bit 0x800000000000 (systolic at least 130) feeds systolicLe139 and the stage 3
            // systolic range.
            if((dirtyFlags & 0x3L) != 0) {
                if(systolicGe130) {
                        dirtyFlags |= 0x800000000000L;
                }
                else {
                        dirtyFlags |= 0x400000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= diastolicGt120 ? 0x8000000000000L : 0x4000000000000L;
            }
            // Bit 0x80000000000 (diastolic at least 90) is the lower bound of the stage 2
            // diastolic range.
            if((dirtyFlags & 0x3L) != 0) {
                if(diastolicGe90) {
                        dirtyFlags |= 0x80000000000L;
                }
                else {
                        dirtyFlags |= 0x40000000000L;
                }
            }
            // Bit 0x200000000000 (diastolic below 80) is read together with systolic at least 120
            // for the stage 4 diastolic cell.
            if((dirtyFlags & 0x3L) != 0) {
                if(diastolicLt80) {
                        dirtyFlags |= 0x2000L;
                        dirtyFlags |= 0x200000000000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                        dirtyFlags |= 0x100000000000L;
                }
            }
            // Bit 0x800000000 (diastolic at least 80) is the lower bound of the stage 3 diastolic
            // range.
            if((dirtyFlags & 0x3L) != 0) {
                if(diastolicGe80) {
                        dirtyFlags |= 0x800000000L;
                }
                else {
                        dirtyFlags |= 0x400000000L;
                }
            }

                // Stage 1 systolic, stage 5 systolic and stage 1 diastolic each need only one
                // comparison, so their colors are chosen now. The two-sided ranges wait for the
                // bit tests below.
                if (systolicGt180) {
                    stage1SysTextColor = getColorFromResource(stage1Sys, R.color.TextColor);
                } else {
                    stage1SysTextColor = getColorFromResource(stage1Sys, android.R.color.darker_gray);
                }
                if (systolicLt120) {
                    stage5SysTextColor = getColorFromResource(stage5Sys, R.color.TextColor);
                } else {
                    stage5SysTextColor = getColorFromResource(stage5Sys, android.R.color.darker_gray);
                }
                stage1DiaTextColor = diastolicGt120
                        ? getColorFromResource(stage1Dia, R.color.TextColor)
                        : getColorFromResource(stage1Dia, android.R.color.darker_gray);
                // systolic bar covers 80..220, diastolic bar covers 50..130
                sysHeightPercent = 0.02f + systolicOffset / 140f;
                // Worked numbers: systolic 150 gives 0.02 + 70/140 = 0.52, and diastolic 90 gives
                // 40/80 = 0.5. Nothing clamps these fractions. A reading outside the scale, or a
                // missing one counted as 0, yields a value below 0 or above 1 (systolic 0 gives
                // about -0.55).
                diaHeightPercent = diastolicOffset / 80f;
        }

        int stage5DiaTextColor = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            // Stage 5 diastolic lights only when both readings are in the lowest band. For 115/75
            // both tests pass; for 125/75 the systolic test fails and the stage 4 diastolic cell
            // lights instead.
            boolean stage5DiaHighlighted = diastolicLt80 && systolicLt120;
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= stage5DiaHighlighted ? 0x2000000L : 0x1000000L;
            }
            if (stage5DiaHighlighted) {
                stage5DiaTextColor = getColorFromResource(this.stage5Dia, R.color.TextColor);
            } else {
                stage5DiaTextColor = getColorFromResource(this.stage5Dia, android.R.color.darker_gray);
            }
        }

        // These combine a local branch bit (the lower bound) with an upper bound. For example,
        // diastolic 95 has bit 0x80000000000 set and 95 is below 120, so stage 2 diastolic is
        // true. When 0x3 is clear none of the bits are set, so all of these come out false and are
        // not applied anyway.
        boolean stage2DiaHighlighted = (dirtyFlags & 0x80000000000L) != 0 && safeUnboxRecordDiastolic < 120;
        boolean systolicLe139 = (dirtyFlags & 0x800000000000L) != 0 && safeUnboxRecordSystolic <= 139;
        boolean stage3DiaHighlighted = (dirtyFlags & 0x800000000L) != 0 && safeUnboxRecordDiastolic <= 89;
        boolean stage2SysHighlighted = (dirtyFlags & 0x8L) != 0 && safeUnboxRecordSystolic <= 180;
        boolean stage4DiaHighlighted = (dirtyFlags & 0x200000000000L) != 0 && safeUnboxRecordSystolic >= 120;
        boolean stage4SysHighlighted = (dirtyFlags & 0x20L) != 0 && safeUnboxRecordSystolic <= 129;

        int stage2SysTextColor = 0;
        int stage3SysTextColor = 0;
        int stage4SysTextColor = 0;
        int stage3DiaTextColor = 0;
        int stage2DiaTextColor = 0;
        int stage4DiaTextColor = 0;
        // Each two-sided range is forced to false when its lower-bound boolean fails. Stage 3
        // systolic instead starts false and is set only at 130 or more, so 135 lights it while 128
        // leaves it false.
        if ((dirtyFlags & 0x3L) != 0) {
            if (!systolicGe140) {
                stage2SysHighlighted = false;
            }
            if (!systolicGe120) {
                stage4SysHighlighted = false;
            }
            if (!diastolicGe80) {
                stage3DiaHighlighted = false;
            }
            if (!diastolicGe90) {
                stage2DiaHighlighted = false;
            }
            if (!diastolicLt80) {
                stage4DiaHighlighted = false;
            }
            if (systolicGe130) {
                stage3SysHighlighted = systolicLe139;
            }
            // As with the level flags, each result is also noted as a branch bit in the local
            // copy.
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= stage2SysHighlighted ? 0x20000L : 0x10000L;
            }
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= stage4SysHighlighted ? 0x2000000000L : 0x1000000000L;
            }
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= stage3DiaHighlighted ? 0x20000000L : 0x10000000L;
            }
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= stage2DiaHighlighted ? 0x20000000000000L : 0x10000000000000L;
            }
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= stage4DiaHighlighted ? 0x2000000000000L : 0x1000000000000L;
            }
            if((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= stage3SysHighlighted ? 0x8000000L : 0x4000000L;
            }
            // For each range cell, a lit cell takes TextColor and an unlit one takes the platform
            // darker_gray. Every cell in this binding uses the same pair.
            stage2SysTextColor = stage2SysHighlighted
                    ? getColorFromResource(stage2Sys, R.color.TextColor)
                    : getColorFromResource(stage2Sys, android.R.color.darker_gray);
            stage4SysTextColor = stage4SysHighlighted
                    ? getColorFromResource(this.stage4Sys, R.color.TextColor)
                    : getColorFromResource(this.stage4Sys, android.R.color.darker_gray);
            stage3DiaTextColor = stage3DiaHighlighted
                    ? getColorFromResource(this.stage3Dia, R.color.TextColor)
                    : getColorFromResource(this.stage3Dia, android.R.color.darker_gray);
            stage2DiaTextColor = stage2DiaHighlighted
                    ? getColorFromResource(this.stage2Dia, R.color.TextColor)
                    : getColorFromResource(this.stage2Dia, android.R.color.darker_gray);
            stage4DiaTextColor = stage4DiaHighlighted
                    ? getColorFromResource(this.stage4Dia, R.color.TextColor)
                    : getColorFromResource(this.stage4Dia, android.R.color.darker_gray);
            stage3SysTextColor = stage3SysHighlighted
                    ? getColorFromResource(stage3Sys, R.color.TextColor)
                    : getColorFromResource(stage3Sys, android.R.color.darker_gray);
        }

        // All view writes happen together at the end, and only when a record change or full
        // invalidation triggered the pass.
        if ((dirtyFlags & 0x3L) != 0) {
            // Bar tints are applied only when the build SDK is 21 or higher. Below that, the bars
            // are not tinted but their heights are still updated.
            if (ViewDataBinding.getBuildSdkInt() >= 21) {
                this.diaBar.setBackgroundTintList(Converters.convertColorToColorStateList(recordDiaColor));
                this.sysBar.setBackgroundTintList(Converters.convertColorToColorStateList(recordSysColor));
            }
            // The diastolic bar takes its scaled fraction. The systolic bar gets the same
            // treatment at the end of this block.
            DataBindingAdapter.setHeightPercent(this.diaBar, diaHeightPercent);
            // Pairs each stage's drawable with its card container: the outlined drawable for the
            // record's level and the plain one for the other four.
            ViewBindingAdapter.setBackground(this.mboundView10, stage3Background);
            ViewBindingAdapter.setBackground(this.mboundView14, stage4Background);
            ViewBindingAdapter.setBackground(this.mboundView18, stage5Background);
            ViewBindingAdapter.setBackground(this.mboundView2, stage1Background);
            ViewBindingAdapter.setBackground(this.mboundView6, stage2Background);
            // Fifteen text colors, one each for the title, systolic and diastolic cells of the
            // five stages.
            this.stage1Dia.setTextColor(stage1DiaTextColor);
            this.stage1Sys.setTextColor(stage1SysTextColor);
            this.stage1Title.setTextColor(stage1TitleTextColor);
            this.stage2Dia.setTextColor(stage2DiaTextColor);
            this.stage2Sys.setTextColor(stage2SysTextColor);
            this.stage2Title.setTextColor(stage2TitleTextColor);
            this.stage3Dia.setTextColor(stage3DiaTextColor);
            this.stage3Sys.setTextColor(stage3SysTextColor);
            this.stage3Title.setTextColor(stage3TitleTextColor);
            this.stage4Dia.setTextColor(stage4DiaTextColor);
            this.stage4Sys.setTextColor(stage4SysTextColor);
            this.stage4Title.setTextColor(stage4TitleTextColor);
            this.stage5Dia.setTextColor(stage5DiaTextColor);
            this.stage5Sys.setTextColor(stage5SysTextColor);
            this.stage5Title.setTextColor(stage5TitleTextColor);
            // Uses the same height adapter as the diastolic bar, fed the systolic fraction with
            // its 0.02 base offset.
            DataBindingAdapter.setHeightPercent(this.sysBar, sysHeightPercent);
        }
    }
}
