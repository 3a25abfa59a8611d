package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;

/**
 * Binding for activity_vitas_searching_connecting_container: only the container the searching,
 * syncing and result fragments are put into. It has no variables.
 */
public abstract class ActivityVitasSearchingConnectingContainerBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout container;

  public ActivityVitasSearchingConnectingContainerBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout container) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
  }

  @NonNull
  public static ActivityVitasSearchingConnectingContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVitasSearchingConnectingContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityVitasSearchingConnectingContainerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityVitasSearchingConnectingContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasSearchingConnectingContainerBinding>inflateInternal(inflater, R.layout.activity_vitas_searching_connecting_container, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityVitasSearchingConnectingContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasSearchingConnectingContainerBinding>inflateInternal(inflater, R.layout.activity_vitas_searching_connecting_container, null, false, component);
  }

  /**
   * The cast holds only for a view inflated from activity_vitas_searching_connecting_container.
   */
  @Deprecated
  public static ActivityVitasSearchingConnectingContainerBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityVitasSearchingConnectingContainerBinding)bind(component, view, R.layout.activity_vitas_searching_connecting_container);
  }
}
