// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * RecyclerView adapter whose rows are the items of a JSONArray (or the rows of a String[][]).
 * Clicking a row's item view reports to the OnItemClickListener. T is the type the app's
 * listeners are declared with; the rows themselves are always read from the array.
 */
public abstract class CustomRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected JSONArray mJsonArray = new JSONArray();
    protected String[][] m2DArray;
    protected Handler mHandler;
    protected int mItemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    protected OnItemClickListener<T> mOnItemClickListener;

    public CustomRecyclerAdapter(Context context) {
    }

    /** Reports a click on a row; tag names the clicked part, null for the whole row. */
    public interface OnItemClickListener<T> {
        void onItemClick(CustomRecyclerAdapter<T> adapter, RecyclerView.ViewHolder holder, String tag, int position);
    }

    /** A row whose item view reports clicks to the adapter's OnItemClickListener. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public void onClick(View v) {
                    RecyclerView.Adapter<?> adapter = getBindingAdapter();
                    int position = getBindingAdapterPosition();
                    if (adapter instanceof CustomRecyclerAdapter && position != RecyclerView.NO_POSITION) {
                        CustomRecyclerAdapter customAdapter = (CustomRecyclerAdapter) adapter;
                        if (customAdapter.mOnItemClickListener != null) {
                            customAdapter.mOnItemClickListener.onItemClick(customAdapter, ViewHolder.this, null, position);
                        }
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateRowViewHolder(parent, viewType);
    }

    /** Creates a row holder; by default an empty container mItemWidth wide. */
    public ViewHolder onCreateRowViewHolder(ViewGroup parent, int viewType) {
        FrameLayout itemView = new FrameLayout(parent.getContext());
        itemView.setLayoutParams(new RecyclerView.LayoutParams(mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return mJsonArray == null ? 0 : mJsonArray.length();
    }

    public JSONArray getJSONArray() {
        return mJsonArray;
    }

    /** Replaces the rows; the caller sends the change notifications. */
    public void setJSONArray(JSONArray jsonArray) {
        mJsonArray = jsonArray;
    }

    public String[][] get2DArray() {
        return m2DArray;
    }

    /** Replaces the String[][] rows; the caller sends the change notifications. */
    public void set2DArray(String[][] array) {
        m2DArray = array;
    }

    /** Width given to the rows' layout params. */
    public void setItemWidth(int itemWidth) {
        mItemWidth = itemWidth;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    /** Inserts object at positionStart and notifies the insertion. */
    public void addItemInJSONArray(Object object, int positionStart) {
        insert(new JSONArray().put(object), positionStart);
        notifyItemInserted(positionStart);
    }

    /** Inserts the items of jsonArray from positionStart on and notifies the inserted range. */
    public void addRangeItemInJSONArray(JSONArray jsonArray, int positionStart) {
        insert(jsonArray, positionStart);
        notifyItemRangeInserted(positionStart, jsonArray.length());
    }

    // The subclasses override the public mutators and call super, so these never call each other.
    private void insert(JSONArray jsonArray, int positionStart) {
        JSONArray old = mJsonArray == null ? new JSONArray() : mJsonArray;
        JSONArray merged = new JSONArray();
        for (int i = 0; i < positionStart && i < old.length(); i++) {
            merged.put(old.opt(i));
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            merged.put(jsonArray.opt(i));
        }
        for (int i = positionStart; i < old.length(); i++) {
            merged.put(old.opt(i));
        }
        // Refills the same array object, so references callers hold stay current.
        while (old.length() > 0) {
            old.remove(old.length() - 1);
        }
        for (int i = 0; i < merged.length(); i++) {
            old.put(merged.opt(i));
        }
        mJsonArray = old;
    }

    /** Removes the item at position and notifies the removal. */
    public void removeItemFromJSONArray(int position) {
        if (remove(position, 1) > 0) {
            notifyItemRemoved(position);
        }
    }

    /** Removes itemCount items from positionStart on and notifies the removed range. */
    public void removeRangeItemFromJSONArray(int positionStart, int itemCount) {
        notifyItemRangeRemoved(positionStart, remove(positionStart, itemCount));
    }

    private int remove(int positionStart, int itemCount) {
        int removed = 0;
        while (mJsonArray != null && removed < itemCount && positionStart < mJsonArray.length()) {
            mJsonArray.remove(positionStart);
            removed++;
        }
        return removed;
    }

    /** Replaces the item at position and notifies the change. */
    public void updateItemFormJSONArray(Object object, int position) {
        replace(new JSONArray().put(object), position);
        notifyItemChanged(position);
    }

    /** Replaces the items from positionStart on with those of jsonArray and notifies the changed range. */
    public void updateRangeItemFormJSONArray(JSONArray jsonArray, int positionStart) {
        replace(jsonArray, positionStart);
        notifyItemRangeChanged(positionStart, jsonArray.length());
    }

    private void replace(JSONArray jsonArray, int positionStart) {
        if (mJsonArray == null) {
            mJsonArray = new JSONArray();
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                mJsonArray.put(positionStart + i, jsonArray.opt(i));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
