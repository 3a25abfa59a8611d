package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;

/**
 * Binding for the <code>view_measurement_detail_info_bp</code> layout resource.
 */
public abstract class ViewMeasurementDetailInfoBpBinding extends ViewDataBinding {

    // views
    @NonNull
    public final View diaBar;
    /**
     * There are seven dia dividers but only six sys dividers; keep the counts matched to the
     * layout.
     */
    @NonNull
    public final Guideline diaDivider1;
    @NonNull
    public final Guideline diaDivider2;
    @NonNull
    public final Guideline diaDivider3;
    @NonNull
    public final Guideline diaDivider4;
    @NonNull
    public final Guideline diaDivider5;
    @NonNull
    public final Guideline diaDivider6;
    @NonNull
    public final Guideline diaDivider7;
    @NonNull
    public final ConstraintLayout diaLayout;
    @NonNull
    public final TextView diaTitle;
    /**
     * Each of the five stages has a Title, a Sys and a Dia TextView, named stageNTitle, stageNSys
     * and stageNDia.
     */
    @NonNull
    public final TextView stage1Dia;
    @NonNull
    public final TextView stage1Sys;
    @NonNull
    public final TextView stage1Title;
    @NonNull
    public final TextView stage2Dia;
    @NonNull
    public final TextView stage2Sys;
    @NonNull
    public final TextView stage2Title;
    @NonNull
    public final TextView stage3Dia;
    @NonNull
    public final TextView stage3Sys;
    @NonNull
    public final TextView stage3Title;
    @NonNull
    public final TextView stage4Dia;
    @NonNull
    public final TextView stage4Sys;
    @NonNull
    public final TextView stage4Title;
    @NonNull
    public final TextView stage5Dia;
    @NonNull
    public final TextView stage5Sys;
    @NonNull
    public final TextView stage5Title;
    /**
     * sysBar and diaBar are plain Views, not TextViews.
     */
    @NonNull
    public final View sysBar;
    @NonNull
    public final Guideline sysDivider1;
    @NonNull
    public final Guideline sysDivider2;
    @NonNull
    public final Guideline sysDivider3;
    @NonNull
    public final Guideline sysDivider4;
    @NonNull
    public final Guideline sysDivider5;
    @NonNull
    public final Guideline sysDivider6;
    @NonNull
    public final ConstraintLayout sysLayout;
    @NonNull
    public final TextView sysTitle;
    // variables
    @Bindable
    public Record mRecord;

    /**
     * Many parameters share the same type (seven Guidelines, then six, and fifteen stage
     * TextViews). A subclass passing them in the wrong order still compiles but binds the wrong
     * views, so it must follow this exact order.
     */
    public ViewMeasurementDetailInfoBpBinding(Object _bindingComponent, View _root, int _localFieldCount, @NonNull View diaBar, @NonNull Guideline diaDivider1, @NonNull Guideline diaDivider2, @NonNull Guideline diaDivider3, @NonNull Guideline diaDivider4, @NonNull Guideline diaDivider5, @NonNull Guideline diaDivider6, @NonNull Guideline diaDivider7, @NonNull ConstraintLayout diaLayout, @NonNull TextView diaTitle, @NonNull TextView stage1Dia, @NonNull TextView stage1Sys, @NonNull TextView stage1Title, @NonNull TextView stage2Dia, @NonNull TextView stage2Sys, @NonNull TextView stage2Title, @NonNull TextView stage3Dia, @NonNull TextView stage3Sys, @NonNull TextView stage3Title, @NonNull TextView stage4Dia, @NonNull TextView stage4Sys, @NonNull TextView stage4Title, @NonNull TextView stage5Dia, @NonNull TextView stage5Sys, @NonNull TextView stage5Title, @NonNull View sysBar, @NonNull Guideline sysDivider1, @NonNull Guideline sysDivider2, @NonNull Guideline sysDivider3, @NonNull Guideline sysDivider4, @NonNull Guideline sysDivider5, @NonNull Guideline sysDivider6, @NonNull ConstraintLayout sysLayout, @NonNull TextView sysTitle) {
        // _localFieldCount is the number of observable fields the subclass tracks.
        super(_bindingComponent, _root, _localFieldCount);
        this.diaBar = diaBar;
        this.diaDivider1 = diaDivider1;
        this.diaDivider2 = diaDivider2;
        this.diaDivider3 = diaDivider3;
        this.diaDivider4 = diaDivider4;
        this.diaDivider5 = diaDivider5;
        this.diaDivider6 = diaDivider6;
        this.diaDivider7 = diaDivider7;
        this.diaLayout = diaLayout;
        this.diaTitle = diaTitle;
        this.stage1Dia = stage1Dia;
        this.stage1Sys = stage1Sys;
        this.stage1Title = stage1Title;
        this.stage2Dia = stage2Dia;
        this.stage2Sys = stage2Sys;
        this.stage2Title = stage2Title;
        this.stage3Dia = stage3Dia;
        this.stage3Sys = stage3Sys;
        this.stage3Title = stage3Title;
        this.stage4Dia = stage4Dia;
        this.stage4Sys = stage4Sys;
        this.stage4Title = stage4Title;
        this.stage5Dia = stage5Dia;
        this.stage5Sys = stage5Sys;
        this.stage5Title = stage5Title;
        this.sysBar = sysBar;
        this.sysDivider1 = sysDivider1;
        this.sysDivider2 = sysDivider2;
        this.sysDivider3 = sysDivider3;
        this.sysDivider4 = sysDivider4;
        this.sysDivider5 = sysDivider5;
        this.sysDivider6 = sysDivider6;
        this.sysLayout = sysLayout;
        this.sysTitle = sysTitle;
    }

    /**
     * @return The bound record.
     */
    @Nullable
    public Record getRecord() {
        // Returns the last record set. A direct write to the public mRecord field bypasses
        // setRecord.
        return mRecord;
    }

    /**
     * Sets the variable value.
     * @param record The value to set.
     */
    public abstract void setRecord(@Nullable Record record);

    // static methods

    /**
     * Inflate the data binding layout <code>view_measurement_detail_info_bp</code>.
     * This uses the default binding component.
     * @param inflater The LayoutInflater used to inflate the layout into.
     * @return The new data binding.
     */
    @NonNull
    public static ViewMeasurementDetailInfoBpBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses the default component with no parent and without attaching.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflate the data binding layout <code>view_measurement_detail_info_bp</code>.
     * This uses the default binding component.
     * @param inflater The LayoutInflater used to inflate the layout into.
     * @param parent The parent view that the inflated layout will be attached to.
     * @param attachToParent if the inflated layout will be attached to the parent
     * @return The new data binding.
     */
    @NonNull
    public static ViewMeasurementDetailInfoBpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Forwards to the deprecated overload with the default component.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflate the data binding layout <code>view_measurement_detail_info_bp</code>.
     * @param inflater The LayoutInflater used to inflate the layout into.
     * @param bindingComponent An optional component to supply custom binding information.
     * @return The new data binding.
     */
    @Deprecated
    @NonNull
    public static ViewMeasurementDetailInfoBpBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // With a null root and false, the inflated view has no parent, and LayoutInflater ignores
        // its root layout params.
        return (ViewMeasurementDetailInfoBpBinding) ViewDataBinding.inflateInternal(inflater, R.layout.view_measurement_detail_info_bp, null, false, bindingComponent);
    }

    /**
     * Inflate the data binding layout <code>view_measurement_detail_info_bp</code>.
     * @param inflater The LayoutInflater used to inflate the layout into.
     * @param root The parent view that the inflated layout will be attached to.
     * @param attachToRoot If <code>true</code>, the inflated layout will be attached to the
     * `root` view.
     * @param bindingComponent An optional component to supply custom binding information.
     * @return The new data binding.
     */
    @Deprecated
    @NonNull
    public static ViewMeasurementDetailInfoBpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast holds only while this layout's binding class is this type.
        return (ViewMeasurementDetailInfoBpBinding) ViewDataBinding.inflateInternal(inflater, R.layout.view_measurement_detail_info_bp, root, attachToRoot, bindingComponent);
    }

    /**
     * Bind a view to an already inflated ViewMeasurementDetailInfoBpBinding.
     * This uses the default binding component.
     * @param view The root view of the inflated binding layout.
     */
    public static ViewMeasurementDetailInfoBpBinding bind(@NonNull View view) {
        // The view must be the root inflated from view_measurement_detail_info_bp.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Bind a view to an already inflated ViewMeasurementDetailInfoBpBinding.
     * @param view The root view of the inflated binding layout.
     * @param bindingComponent An optional component to supply custom binding information.
     */
    @Deprecated
    public static ViewMeasurementDetailInfoBpBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The cast assumes the view was inflated from view_measurement_detail_info_bp.
        return (ViewMeasurementDetailInfoBpBinding) ViewDataBinding.bind(bindingComponent, view, R.layout.view_measurement_detail_info_bp);
    }
}
