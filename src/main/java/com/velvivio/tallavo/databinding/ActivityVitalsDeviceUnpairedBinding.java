/*
 * Declares the binding for the device-unpaired layout, exposing its ok button and title text view
 * as final fields, with no bindable variables. Every static inflate and bind overload targets
 * activity_vitals_device_unpaired. The shorter overloads supply the default binding component, and
 * the inflater-only form also uses a null parent without attaching.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;

public abstract class ActivityVitalsDeviceUnpairedBinding extends ViewDataBinding {
  @NonNull
  public final Button ok;

  @NonNull
  public final TextView title;

  public ActivityVitalsDeviceUnpairedBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button ok, TextView title) {
    // The subclass maps the layout and passes the views in; this class only stores them.
    super(_bindingComponent, _root, _localFieldCount);
    this.ok = ok;
    this.title = title;
  }

  @NonNull
  public static ActivityVitalsDeviceUnpairedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component; a custom component needs the four-argument form.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVitalsDeviceUnpairedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityVitalsDeviceUnpairedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object _bindingComponent) {
    return (ActivityVitalsDeviceUnpairedBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_vitals_device_unpaired, null, false, _bindingComponent);
  }

  @Deprecated
  @NonNull
  public static ActivityVitalsDeviceUnpairedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object _bindingComponent) {
    return (ActivityVitalsDeviceUnpairedBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_vitals_device_unpaired, root, attachToRoot, _bindingComponent);
  }

  public static ActivityVitalsDeviceUnpairedBinding bind(@NonNull View view) {
    // Uses the default binding component and binds against the activity_vitals_device_unpaired
    // layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityVitalsDeviceUnpairedBinding bind(@NonNull View view,
      @Nullable Object _bindingComponent) {
    return (ActivityVitalsDeviceUnpairedBinding)bind(_bindingComponent, view, R.layout.activity_vitals_device_unpaired);
  }
}
