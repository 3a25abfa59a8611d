package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;

/**
 * Binding for fragment_bluetooth_off: the button that turns Bluetooth on. It has no variables.
 */
public abstract class FragmentBluetoothOffBinding extends ViewDataBinding {
  @NonNull
  public final Button ok;

  public FragmentBluetoothOffBinding(Object _bindingComponent, View _root, int _localFieldCount, Button ok) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ok = ok;
  }

  @NonNull
  public static FragmentBluetoothOffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentBluetoothOffBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static FragmentBluetoothOffBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentBluetoothOffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentBluetoothOffBinding>inflateInternal(inflater, R.layout.fragment_bluetooth_off, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentBluetoothOffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentBluetoothOffBinding>inflateInternal(inflater, R.layout.fragment_bluetooth_off, null, false, component);
  }

  /**
   * The cast holds only for a view inflated from fragment_bluetooth_off.
   */
  @Deprecated
  public static FragmentBluetoothOffBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentBluetoothOffBinding)bind(component, view, R.layout.fragment_bluetooth_off);
  }
}
