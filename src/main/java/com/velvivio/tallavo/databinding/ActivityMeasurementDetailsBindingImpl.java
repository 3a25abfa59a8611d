/*
 * Binds a measurement record to the details screen. setRecord stores the record and marks it
 * dirty, and executeBindings later reads its type to choose which of five included sub-layouts are
 * visible and hands the record on to them. The bg and bp list-item headers are given to the base
 * class as local fields 0 and 1, so their changes arrive through onFieldChange; the three info
 * panels are held as fields here. Invalidate, pending-bindings and lifecycle-owner calls are
 * forwarded to all five child bindings. mDirtyFlags, read and written while synchronized on this,
 * is the state the setters share with executeBindings.
 */
package com.velvivio.tallavo.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;

public class ActivityMeasurementDetailsBindingImpl extends ActivityMeasurementDetailsBinding  {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The view tree is mapped into eight slots: 0 is the root, 1 is the LinearLayout holding
        // the includes, 2 to 6 are the included layouts and 7 is the warning text.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(8);
        // All five includes sit inside slot 1. The three arrays run in parallel, so the layout
        // name, slot index and layout resource at each position must stay aligned; for example,
        // list_item_bg_record lands in slot 3.
        sIncludes.setIncludes(1, 
            new String[] {"list_item_bp_record", "list_item_bg_record", "view_measurement_detail_info_gki", "view_measurement_detail_info_ket", "view_measurement_detail_info_bp"},
            new int[] {2, 3, 4, 5, 6},
            new int[] {com.velvivio.tallavo.R.layout.list_item_bp_record,
                com.velvivio.tallavo.R.layout.list_item_bg_record,
                com.velvivio.tallavo.R.layout.view_measurement_detail_info_gki,
                com.velvivio.tallavo.R.layout.view_measurement_detail_info_ket,
                com.velvivio.tallavo.R.layout.view_measurement_detail_info_bp});
        sViewsWithIds = new android.util.SparseIntArray();
        // The warning text is found by its id and placed in slot 7, the last of the eight slots.
        sViewsWithIds.put(R.id.warning_text, 7);
    }
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    public final android.widget.LinearLayout mboundView1;
    @Nullable
    public final com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoGkiBinding gkiInfo;
    @Nullable
    public final com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoKetBinding ketInfo;
    @Nullable
    public final com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoBpBinding bpInfo;

    public ActivityMeasurementDetailsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated root and fills an eight-slot array as described by
        // sIncludes and sViewsWithIds, and the private constructor casts those slots to their
        // types.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityMeasurementDetailsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the count of observed local fields, the two headers. The header casts must
        // follow the slot order in sIncludes, slot 3 for bg and slot 2 for bp, or the cast fails.
        super(bindingComponent, root, 2
            , (com.velvivio.tallavo.databinding.ListItemBgRecordBinding) bindings[3]
            , (com.velvivio.tallavo.databinding.ListItemBpRecordBinding) bindings[2]
            , (android.widget.TextView) bindings[7]
            );
        setContainedBinding(this.bgHeader);
        setContainedBinding(this.bpHeader);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root and the include host carry no view of their own to bind, so their layout tags
        // are cleared once mapping is done.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.gkiInfo = (com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoGkiBinding) bindings[4];
        setContainedBinding(this.gkiInfo);
        this.ketInfo = (com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoKetBinding) bindings[5];
        setContainedBinding(this.ketInfo);
        this.bpInfo = (com.velvivio.tallavo.databinding.ViewMeasurementDetailInfoBpBinding) bindings[6];
        setContainedBinding(this.bpInfo);
        setRootTag(root);
        // Field initializers have run by this point, so this replaces the all-ones starting value
        // of mDirtyFlags with the single invalidateAll bit and schedules the first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only 0x8 is set, but executeBindings tests the mask 0xc, so this alone
                // recomputes every visibility and pushes the current record to each child.
                mDirtyFlags = 0x8L;
        }
        // Each child keeps its own dirty state, so each one is invalidated separately.
        bpHeader.invalidateAll();
        bgHeader.invalidateAll();
        gkiInfo.invalidateAll();
        ketInfo.invalidateAll();
        bpInfo.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Own flags are checked under the lock first, then each child is asked in turn, and
            // the first one with pending work makes the answer true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (bpHeader.hasPendingBindings()) {
            return true;
        }
        if (bgHeader.hasPendingBindings()) {
            return true;
        }
        if (gkiInfo.hasPendingBindings()) {
            return true;
        }
        if (ketInfo.hasPendingBindings()) {
            return true;
        }
        if (bpInfo.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 3 is the record. Any other id returns false and changes nothing, and a
        // non-null value that is not a Record fails at the cast.
        if (3 == variableId) {
            setRecord((com.velvivio.tallavo.model.api.response.Record) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRecord(@Nullable com.velvivio.tallavo.model.api.response.Record Record) {
        // Null is accepted; executeBindings then sees a null type, which leaves only the bg header
        // visible.
        this.mRecord = Record;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The base class gets the owner first, then each child gets the same owner, so included
        // layouts observe on the same lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        bpHeader.setLifecycleOwner(lifecycleOwner);
        bgHeader.setLifecycleOwner(lifecycleOwner);
        gkiInfo.setLifecycleOwner(lifecycleOwner);
        ketInfo.setLifecycleOwner(lifecycleOwner);
        bpInfo.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the bg header and 1 is the bp header, matching the count of 2 given to
        // the base constructor; any other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeBgHeader(fieldId);
            case 1 :
                return onChangeBpHeader(fieldId);
        }
        return false;
    }
    public final boolean onChangeBgHeader(int fieldId) {
        // Only field id 0 marks the header dirty, with bit 0x1. That bit is outside the 0xc mask
        // in executeBindings, so the pass it causes runs the children again but leaves
        // visibilities and records as they were.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    public final boolean onChangeBpHeader(int fieldId) {
        // Same rule as the bg header, with bit 0x2, which is also outside the 0xc mask.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock, so a change made during this pass sets
            // fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int androidxDatabindingViewDataBindingSafeUnboxMText64BpInfoVisibil = 0;
        int androidxDatabindingViewDataBindingSafeUnboxKetInfoVisibilityCom = 0;
        com.velvivio.tallavo.model.api.response.Record mRecord = this.mRecord;
        int androidxDatabindingViewDataBindingSafeUnboxMText8BpHeaderVisibi = 0;
        int mRecordGKIViewVISIBLEViewGONE = 0;
        int androidxDatabindingViewDataBindingSafeUnboxMText32BgHeaderVisib = 0;
        boolean mRecordTypeIsKetone = false;
        boolean mRecordTypeIsGki = false;
        boolean mRecordTypeIsBp = false;
        com.velvivio.tallavo.model.api.response.Record.Type recordType = null;
        com.velvivio.tallavo.model.api.response.Record bgHeaderRecord = null;

        // Visibilities and records are recomputed only when the record changed (0x4) or everything
        // was invalidated (0x8).
        if ((dirtyFlags & 0xcL) != 0) {

            // A null record leaves recordType null, so all three type tests below stay false.
            if (mRecord != null) {
                // read record.type
                recordType = mRecord.getType();
            }

                if (recordType == Record.Type.Ketone) {
                    mRecordTypeIsKetone = true;
                }

                if (recordType == Record.Type.GKI) {
                    mRecordTypeIsGki = true;
                }

                if (recordType == Record.Type.BP) {
                    mRecordTypeIsBp = true;
                }
            if ((dirtyFlags & 0xcL) != 0) {
                if(mRecordTypeIsKetone) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0xcL) != 0) {
                if(mRecordTypeIsGki) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0xcL) != 0) {
                if(mRecordTypeIsBp) {
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x1000L;
                }
            }


                // read record.type == Type.Ketone ? View.VISIBLE : View.GONE
                androidxDatabindingViewDataBindingSafeUnboxKetInfoVisibilityCom = ((mRecordTypeIsKetone) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read record.type == Type.GKI ? View.VISIBLE : View.GONE
                mRecordGKIViewVISIBLEViewGONE = ((mRecordTypeIsGki) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read record.type == Type.BP ? View.GONE : View.VISIBLE
                androidxDatabindingViewDataBindingSafeUnboxMText32BgHeaderVisib = ((mRecordTypeIsBp) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                // read record.type == Type.BP ? View.VISIBLE : View.GONE
                androidxDatabindingViewDataBindingSafeUnboxMText8BpHeaderVisibi = ((mRecordTypeIsBp) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read record.type == Type.BP ? View.VISIBLE : View.GONE
                androidxDatabindingViewDataBindingSafeUnboxMText64BpInfoVisibil = ((mRecordTypeIsBp) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // the bg header only receives the record when it is not a BP record
        if ((dirtyFlags & 0xcL) != 0 && !mRecordTypeIsBp) {
            bgHeaderRecord = mRecord;
        }
        // Example: a BP record shows the bp header and bp info and hides the bg header, which gets
        // null. A Ketone record shows the bg header and ket info and hides the rest. Every child
        // except the bg header always receives the record, hidden or not.
        if ((dirtyFlags & 0xcL) != 0) {

            this.bgHeader.getRoot().setVisibility(androidxDatabindingViewDataBindingSafeUnboxMText32BgHeaderVisib);
            this.bgHeader.setRecord(bgHeaderRecord);
            this.bpHeader.getRoot().setVisibility(androidxDatabindingViewDataBindingSafeUnboxMText8BpHeaderVisibi);
            this.bpHeader.setRecord(mRecord);
            this.gkiInfo.getRoot().setVisibility(mRecordGKIViewVISIBLEViewGONE);
            this.gkiInfo.setRecord(mRecord);
            this.ketInfo.getRoot().setVisibility(androidxDatabindingViewDataBindingSafeUnboxKetInfoVisibilityCom);
            this.ketInfo.setRecord(mRecord);
            this.bpInfo.getRoot().setVisibility(androidxDatabindingViewDataBindingSafeUnboxMText64BpInfoVisibil);
            this.bpInfo.setRecord(mRecord);
        }
        // The children are passed to executeBindingsOn on every pass, even when the 0xc test
        // failed, so each can run its own pending bindings.
        executeBindingsOn(bpHeader);
        executeBindingsOn(bgHeader);
        executeBindingsOn(gkiInfo);
        executeBindingsOn(ketInfo);
        executeBindingsOn(bpInfo);
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        0x1L: bgHeader
        0x2L: bpHeader
        0x4L: record
        0x8L: invalidateAll
        0x10L / 0x20L: record type is not / is GKI
        0x40L / 0x80L: record type is not / is Ketone
        0x100L, 0x400L, 0x1000L / 0x200L, 0x800L, 0x2000L: record type is not / is BP
    flag mapping end*/
}
