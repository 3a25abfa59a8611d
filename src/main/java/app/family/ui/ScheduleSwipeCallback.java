/*
 * Adds swipe-to-delete to the schedule list, with a confirmation dialog. Dragging is off, and a
 * row can be swiped either way only while its topLayoutRightView shows text. Confirming cancels
 * the schedule in ScheduleService, updates its stored status and deletes it either locally or on
 * the server, chosen by isAppDefineTypeLocalAdd. Both delete paths reply to the same handler,
 * which updates the list. During a swipe the row fades with distance, and clearView restores full
 * opacity.
 */
package app.family.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;

import org.json.JSONObject;

public class ScheduleSwipeCallback extends ItemTouchHelper.Callback {

    public final FragmentSchedule fragment;

    public final StorageInteractor interactor;

    public final Resources resources;

    public ScheduleSwipeCallback(FragmentSchedule fragment, Resources resources, StorageInteractor interactor) {
        this.fragment = fragment;
        this.resources = resources;
        this.interactor = interactor;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder holder, int direction) {
        SubWindow.alertBuilderConfirm(ScheduleSwipeCallback.this.fragment.getActivity(), ScheduleSwipeCallback.this.resources.getString(R.string.schedule_delete), new SubWindow.ClickAction() {
            @Override
            public void action(View dialog, int which, Bundle extra) {
                // Any choice other than BUTTON_POSITIVE rebinds the row to undo the swipe.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The item is read at the position held when the user confirms, not when the
                    // swipe happened.
                    final JSONObject scheduleJsonObject = Utils.getJSONObjectInJA(fragment.scheduleAdapter.getJSONArray(), holder.getAdapterPosition());
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // The position is read again when the delete reply arrives, because
                            // the list may have changed while the request was pending.
                            int position = holder.getAdapterPosition();
                            // If this is the device's only schedule, its row is replaced by an
                            // object holding just the device and device id instead of being
                            // removed, so the device keeps a row.
                            if (interactor.countScheduleNumberBelongDeviceId(fragment.scheduleAdapter.getJSONArray(), interactor.optDeviceId(scheduleJsonObject)) == 1) {
                                try {
                                    fragment.scheduleAdapter.updateItemFormJSONArray(interactor.putScheduleDeviceAndDeviceId(new JSONObject(), interactor.optScheduleDevice(scheduleJsonObject)), position);
                                } catch (Exception ignored) {}
                            } else {
                                fragment.scheduleAdapter.removeItemFromJSONArray(position);
                            }
                            fragment.scheduleAdapter.refreshWeekdayUnionFormDeviceId();
                            return false;
                        }
                    });
                    // The cancel and the status update start before the delete request, without
                    // waiting for its reply.
                    ScheduleService.Companion.serviceCancelSchedule(ScheduleSwipeCallback.this.fragment.getActivity(), scheduleJsonObject);
                    interactor.editScheduleStatusByScheduleIdAsync(interactor.optUuid(scheduleJsonObject), null, 0L, null);
                    if (interactor.isAppDefineTypeLocalAdd(scheduleJsonObject)) {
                        interactor.deleteScheduleLocalByIdAndRelatedDataAsync(interactor.optUuid(scheduleJsonObject), handler);
                    } else {
                        ConnectEvent.getInstance().deleteSchedule(ScheduleSwipeCallback.this.fragment.getActivity(), interactor.readLoginToken(), interactor.optUuid(scheduleJsonObject), handler);
                    }
                } else {
                    fragment.scheduleAdapter.notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha falls linearly with swipe distance: a dX of minus half the width gives 0.5,
            // and a full width gives 0.
            holder.itemView.setAlpha(1 - (Math.abs(dX) / (float)holder.itemView.getWidth()));
            holder.itemView.setTranslationX(dX);
        } else {
            // Any other state, such as a drag, uses the default drawing.
            super.onChildDraw(c, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        TextView topLayoutRightView = holder.itemView.findViewById(R.id.topLayoutRightView);
        // The drag flags are 0, and an empty topLayoutRightView text gives no swipe flags, so that
        // row cannot be swiped.
        return makeMovementFlags(0, topLayoutRightView.getText().length() == 0 ? 0 : ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);
        // Restores the alpha lowered in onChildDraw, so a recycled view is not left faded.
        if (holder.itemView.getAlpha() < 1) holder.itemView.setAlpha(1.0f);
    }

}
