package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivio.tallavo.R;

/**
 * Binding for activity_vitas_record_bp: the paged record list in a pull-to-refresh layout, the empty
 * state and the sync button. It has no variables.
 */
public abstract class ActivityVitasRecordBpBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout emptyLayout;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Button sync;

  public ActivityVitasRecordBpBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout emptyLayout, RecyclerView list, SwipeRefreshLayout swipeRefreshLayout, Button sync) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptyLayout = emptyLayout;
    this.list = list;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.sync = sync;
  }

  @NonNull
  public static ActivityVitasRecordBpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVitasRecordBpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityVitasRecordBpBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityVitasRecordBpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasRecordBpBinding>inflateInternal(inflater, R.layout.activity_vitas_record_bp, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityVitasRecordBpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityVitasRecordBpBinding>inflateInternal(inflater, R.layout.activity_vitas_record_bp, null, false, component);
  }

  /**
   * The cast holds only for a view inflated from activity_vitas_record_bp.
   */
  @Deprecated
  public static ActivityVitasRecordBpBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityVitasRecordBpBinding)bind(component, view, R.layout.activity_vitas_record_bp);
  }
}
