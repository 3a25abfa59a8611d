/*
 * Declares the typed handle for the add-device screen layout: two nested device-row bindings and a
 * title label, held in final fields that are set once in the constructor. Callers get an instance
 * through the inflate overloads, which all end in the four-argument form that inflates
 * R.layout.activity_vitas_add_device, or through bind on a view that is already inflated. The
 * concrete subclass supplies the rebinding logic.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;

public abstract class ActivityVitasAddDeviceBinding extends ViewDataBinding {
  @NonNull
  public final ListItemVitasDeviceBinding bloodGlucoseDevice;

  @NonNull
  public final ListItemVitasDeviceBinding bloodPressureDevice;

  @NonNull
  public final TextView title;

  /**
   * The views arrive already located by the subclass, and _localFieldCount tells the base class
   * how many observable slots to reserve for change tracking.
   */
  public ActivityVitasAddDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ListItemVitasDeviceBinding bloodGlucoseDevice, ListItemVitasDeviceBinding bloodPressureDevice,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bloodGlucoseDevice = bloodGlucoseDevice;
    this.bloodPressureDevice = bloodPressureDevice;
    this.title = title;
  }

  @NonNull
  public static ActivityVitasAddDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the component overload, which passes no parent, so the inflated tree comes back
    // detached and without layout params from any container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVitasAddDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With a parent given, the inflater can apply the parent's layout params; the tree is attached
    // only when attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityVitasAddDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasAddDeviceBinding>inflateInternal(inflater, R.layout.activity_vitas_add_device, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityVitasAddDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with attachToRoot false gives the same detached result as the one-argument form,
    // but with an explicit component.
    return ViewDataBinding.<ActivityVitasAddDeviceBinding>inflateInternal(inflater, R.layout.activity_vitas_add_device, null, false, component);
  }

  public static ActivityVitasAddDeviceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityVitasAddDeviceBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a view that was already inflated from this layout and casts the result to this type.
    return (ActivityVitasAddDeviceBinding)bind(component, view, R.layout.activity_vitas_add_device);
  }
}
