/*
 * Binds the measurement details screen: a warning TextView, two nested bindings (bgHeader and
 * bpHeader) with their own list-item record binding types, and one bindable Record. The static
 * factories bind or inflate activity_measurement_details through the base class and cast the
 * result. setRecord is abstract, so how the record reaches the headers and the warning text is
 * left to the concrete binding; getRecord returns mRecord.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;

public abstract class ActivityMeasurementDetailsBinding extends ViewDataBinding {
  /**
   * These are binding objects, not plain views, so the header's inner views are reached through
   * them.
   */
  @NonNull
  public final ListItemBgRecordBinding bgHeader;

  @NonNull
  public final ListItemBpRecordBinding bpHeader;

  @NonNull
  public final TextView warningText;

  /**
   * Null until setRecord runs; getRecord returns it with no fallback.
   */
  @Bindable
  public Record mRecord;

  public ActivityMeasurementDetailsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ListItemBgRecordBinding bgHeader, ListItemBpRecordBinding bpHeader,
      TextView warningText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bgHeader = bgHeader;
    this.bpHeader = bpHeader;
    this.warningText = warningText;
  }

  public static ActivityMeasurementDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMeasurementDetailsBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityMeasurementDetailsBinding)bind(component, view, R.layout.activity_measurement_details);
  }

  @NonNull
  public static ActivityMeasurementDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityMeasurementDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityMeasurementDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a null root and attachToRoot false, the tree comes back unattached; the cast assumes
    // the layout resolves to this binding class.
    return (ActivityMeasurementDetailsBinding)inflateInternal(inflater, R.layout.activity_measurement_details, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityMeasurementDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ActivityMeasurementDetailsBinding)inflateInternal(inflater, R.layout.activity_measurement_details, null, false, component);
  }

  public abstract void setRecord(@Nullable Record record);

  @Nullable
  public Record getRecord() {
    return mRecord;
  }
}
