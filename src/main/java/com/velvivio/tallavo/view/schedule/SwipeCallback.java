/*
 * Lets pill rows be swiped for deletion but never dragged. While a row is being swiped, it fades
 * as it moves. A finished swipe opens a confirmation dialog, whose SwipeDeleteConfirm either
 * restores the row or starts the delete. The fields carry the activity, the editable flag and the
 * schedule on to that dialog action.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.res.Resources;
import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONObject;

public class SwipeCallback extends ItemTouchHelper.Callback {
    public final ScheduleInfo scheduleInfo;
    public final boolean editable;
    public final Resources resources;
    public final StorageInteractor interactor;
    public final JSONObject schedule;

    public SwipeCallback(ScheduleInfo scheduleInfo, boolean editable, Resources resources, StorageInteractor interactor, JSONObject schedule) {
        this.scheduleInfo = scheduleInfo;
        this.editable = editable;
        this.resources = resources;
        this.interactor = interactor;
        this.schedule = schedule;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A row that was swiped but not removed keeps its faded alpha, so it is reset to fully
        // opaque here.
        if (viewHolder.itemView.getAlpha() < 1f) {
            viewHolder.itemView.setAlpha(1f);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // When editing is off, the swipe flags are 0, so no swipe starts; the drag flags are 0 in
        // every case.
        int swipeFlag = editable ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(0, swipeFlag);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The row fades linearly with distance: on a 1000 px wide row, a dX of -250 gives
            // alpha 0.75.
            float alpha = Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(1f - alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The dialog is skipped when the activity was opened with the "pills_info_for_family"
        // extra.
        if (!scheduleInfo.getIntent().hasExtra("pills_info_for_family")) {
            SubWindow.alertBuilderConfirm(scheduleInfo, resources.getString(R.string.schedule_pill_delete), new SwipeDeleteConfirm(this, viewHolder));
        }
    }
}
