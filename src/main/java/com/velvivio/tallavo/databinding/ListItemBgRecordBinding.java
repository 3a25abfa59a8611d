/*
 * Declares the binding for the list_item_bg_record layout: five view references supplied by a
 * concrete subclass, one Record variable, and static helpers that inflate the layout or bind an
 * existing view of it. The setter is abstract so the subclass can also mark its bindings dirty,
 * while getRecord just returns the stored field.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;

public abstract class ListItemBgRecordBinding extends ViewDataBinding {
  @NonNull
  public final TextView recordContent;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView type;

  @NonNull
  public final TextView unit;

  /**
   * Holds the last value given to setRecord and stays null until one is set; a null record hides
   * the row in the concrete subclass.
   */
  @Bindable
  public Record mRecord;

  public ListItemBgRecordBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull TextView recordContent, @NonNull ImageView statusIcon, @NonNull TextView statusText,
      @NonNull TextView type, @NonNull TextView unit) {
    // The local field count comes from the subclass, which passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.recordContent = recordContent;
    this.statusIcon = statusIcon;
    this.statusText = statusText;
    this.type = type;
    this.unit = unit;
  }

  public abstract void setRecord(@Nullable Record record);

  @Nullable
  public Record getRecord() {
    return mRecord;
  }

  @NonNull
  public static ListItemBgRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Both short overloads pass the default binding component and end in inflateInternal with
    // R.layout.list_item_bg_record.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ListItemBgRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListItemBgRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing no parent and false for attach inflates the row detached, so the caller must add it
    // to a parent.
    return ViewDataBinding.<ListItemBgRecordBinding>inflateInternal(inflater, R.layout.list_item_bg_record, null, false, component);
  }

  @Deprecated
  @NonNull
  public static ListItemBgRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListItemBgRecordBinding>inflateInternal(inflater, R.layout.list_item_bg_record, root, attachToRoot, component);
  }

  public static ListItemBgRecordBinding bind(@NonNull View view) {
    // Wraps an already inflated list_item_bg_record view instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListItemBgRecordBinding bind(@NonNull View view, @Nullable Object component) {
    return (ListItemBgRecordBinding)bind(component, view, R.layout.list_item_bg_record);
  }
}
