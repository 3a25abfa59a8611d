/*
 * Declares the binding for the sync-notification layout. It holds two buttons and a title as final
 * fields, plus a bindable device type that subclasses apply through setType. Every static inflate
 * and bind method resolves to the activity_sync_notification layout. The shorter overloads fill in
 * the default binding component, and the inflater-only form also uses a null parent with no
 * attachment.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;

public abstract class ActivitySyncNotificationBinding extends ViewDataBinding {
  @NonNull
  public final Button no;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button yes;

  /**
   * Returned by getType. The subclass setter writes it, marks it dirty and notifies observers.
   */
  @Bindable
  public Device.Type mType;

  public ActivitySyncNotificationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button no, TextView title, Button yes) {
    // The base class receives the component, root and observed-field count before the view fields
    // are assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.no = no;
    this.title = title;
    this.yes = yes;
  }

  public abstract void setType(@Nullable Device.Type type);

  @Nullable
  public Device.Type getType() {
    return mType;
  }

  @NonNull
  public static ActivitySyncNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component, so a custom component can only be supplied through the
    // four-argument form.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySyncNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, by way of the two-argument overload.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySyncNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object _bindingComponent) {
    return (ActivitySyncNotificationBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_sync_notification, null, false, _bindingComponent);
  }

  @Deprecated
  @NonNull
  public static ActivitySyncNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object _bindingComponent) {
    return (ActivitySyncNotificationBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_sync_notification, root, attachToRoot, _bindingComponent);
  }

  public static ActivitySyncNotificationBinding bind(@NonNull View view) {
    // Uses the default binding component and binds against the activity_sync_notification layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySyncNotificationBinding bind(@NonNull View view,
      @Nullable Object _bindingComponent) {
    return (ActivitySyncNotificationBinding)bind(_bindingComponent, view, R.layout.activity_sync_notification);
  }
}
