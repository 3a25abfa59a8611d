/*
 * Typed handle for the device-details layout: a pull-to-refresh container, remove and replace
 * labels and a status label, plus two bindable inputs, the connection flag and the Device being
 * shown. Callers set the inputs through the abstract setters, which a concrete subclass
 * implements. The getters only return the last value stored in mConnectStatus or mDevice.
 * Instances come from the inflate overloads for R.layout.activity_vitas_device_details or from
 * bind on an existing view.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;

public abstract class ActivityVitasDeviceDetailsBinding extends ViewDataBinding {
  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final TextView removeDevice;

  @NonNull
  public final TextView replaceDevice;

  @NonNull
  public final TextView status;

  /**
   * Boxed so that it can be null; the implementing subclass renders null the same as false, that
   * is, as disconnected.
   */
  @Bindable
  public Boolean mConnectStatus;

  /**
   * Nullable; in the implementing subclass a null device clears the name, address and firmware
   * labels on the next rebind.
   */
  @Bindable
  public Device mDevice;

  public ActivityVitasDeviceDetailsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, SwipeRefreshLayout refresh, TextView removeDevice, TextView replaceDevice,
      TextView status) {
    super(_bindingComponent, _root, _localFieldCount);
    this.refresh = refresh;
    this.removeDevice = removeDevice;
    this.replaceDevice = replaceDevice;
    this.status = status;
  }

  /**
   * Abstract, so recording the change and scheduling a rebind is left to the subclass; writing
   * mConnectStatus directly does neither.
   */
  public abstract void setConnectStatus(@Nullable Boolean connectStatus);

  @Nullable
  public Boolean getConnectStatus() {
    return mConnectStatus;
  }

  public abstract void setDevice(@Nullable Device device);

  @Nullable
  public Device getDevice() {
    return mDevice;
  }

  @NonNull
  public static ActivityVitasDeviceDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVitasDeviceDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A parent lets the inflater apply its layout params; the tree is attached only when
    // attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityVitasDeviceDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasDeviceDetailsBinding>inflateInternal(inflater, R.layout.activity_vitas_device_details, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityVitasDeviceDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attach, so the root view is returned detached.
    return ViewDataBinding.<ActivityVitasDeviceDetailsBinding>inflateInternal(inflater, R.layout.activity_vitas_device_details, null, false, component);
  }

  public static ActivityVitasDeviceDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityVitasDeviceDetailsBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ActivityVitasDeviceDetailsBinding)bind(component, view, R.layout.activity_vitas_device_details);
  }
}
