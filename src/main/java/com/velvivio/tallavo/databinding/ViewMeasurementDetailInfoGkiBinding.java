/*
 * Abstract binding for the view_measurement_detail_info_gki layout: it holds the inflated bar view
 * and six guidelines, and keeps the bound Record in mRecord. Static inflate and bind methods
 * create or attach a binding through ViewDataBinding, and a concrete subclass supplies setRecord
 * and the real view updates. Callers inflate or bind first, then call setRecord so the subclass
 * can schedule a rebind.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;

public abstract class ViewMeasurementDetailInfoGkiBinding extends ViewDataBinding {
  @NonNull
  public final View bar;

  @NonNull
  public final Guideline divider1;

  @NonNull
  public final Guideline divider2;

  @NonNull
  public final Guideline divider3;

  @NonNull
  public final Guideline divider4;

  @NonNull
  public final Guideline divider5;

  @NonNull
  public final Guideline divider6;

  /**
   * Written by the subclass's setRecord and read back unchanged by getRecord, so it stays null
   * until a record is set.
   */
  @Bindable
  public Record mRecord;

  public ViewMeasurementDetailInfoGkiBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View bar, Guideline divider1, Guideline divider2, Guideline divider3,
      Guideline divider4, Guideline divider5, Guideline divider6) {
    // The third argument is the number of observable local fields the binding tracks; the subclass
    // passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.bar = bar;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.divider5 = divider5;
    this.divider6 = divider6;
  }

  public abstract void setRecord(@Nullable Record record);

  @Nullable
  public Record getRecord() {
    return mRecord;
  }

  @NonNull
  public static ViewMeasurementDetailInfoGkiBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default binding component and passes no parent, so the inflated root is not
    // attached to any view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewMeasurementDetailInfoGkiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ViewMeasurementDetailInfoGkiBinding>inflateInternal(inflater, R.layout.view_measurement_detail_info_gki, null, false, component);
  }

  @NonNull
  public static ViewMeasurementDetailInfoGkiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument form with the default component; the view is added to root
    // only when attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewMeasurementDetailInfoGkiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewMeasurementDetailInfoGkiBinding>inflateInternal(inflater, R.layout.view_measurement_detail_info_gki, root, attachToRoot, component);
  }

  public static ViewMeasurementDetailInfoGkiBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewMeasurementDetailInfoGkiBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Returns the binding for a view already inflated from view_measurement_detail_info_gki; the
    // cast expects a view from that layout.
    return (ViewMeasurementDetailInfoGkiBinding)bind(component, view, R.layout.view_measurement_detail_info_gki);
  }
}
