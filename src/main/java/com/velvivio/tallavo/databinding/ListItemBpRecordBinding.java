/*
 * Declares the binding for list_item_bp_record: it holds one Record variable but no view
 * references, and offers static helpers that inflate the layout or bind an existing view of it.
 * Setting the record is left abstract, so a concrete subclass decides how the value reaches the
 * views; getRecord returns the stored mRecord.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Record;

public abstract class ListItemBpRecordBinding extends ViewDataBinding {
  /**
   * Returned as is by getRecord; nothing in this class assigns it.
   */
  @Bindable
  public Record mRecord;

  /**
   * No view references are passed up, unlike the BG row binding.
   */
  public ListItemBpRecordBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setRecord(@Nullable Record record);

  @Nullable
  public Record getRecord() {
    return mRecord;
  }

  @NonNull
  public static ListItemBpRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The short overloads supply the default binding component and reach inflateInternal with
    // R.layout.list_item_bp_record.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ListItemBpRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListItemBpRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false attach inflate the row detached from any parent.
    return ViewDataBinding.<ListItemBpRecordBinding>inflateInternal(inflater, R.layout.list_item_bp_record, null, false, component);
  }

  @Deprecated
  @NonNull
  public static ListItemBpRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListItemBpRecordBinding>inflateInternal(inflater, R.layout.list_item_bp_record, root, attachToRoot, component);
  }

  public static ListItemBpRecordBinding bind(@NonNull View view) {
    // Uses the default component to bind an already inflated view of this layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListItemBpRecordBinding bind(@NonNull View view, @Nullable Object component) {
    return (ListItemBpRecordBinding)bind(component, view, R.layout.list_item_bp_record);
  }
}
