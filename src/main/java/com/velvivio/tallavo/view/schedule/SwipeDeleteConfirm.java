/*
 * Acts on the delete dialog's answer for one swiped row. Any button other than the positive one
 * rebinds the row so it returns to place. The positive button deletes the pill, either by marking
 * it in local storage through StorageInteractor or through a server call. Both paths report to the
 * same DeleteResultHandler.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.model.connect.ConnectEvent;

import org.json.JSONObject;

public class SwipeDeleteConfirm implements SubWindow.ClickAction {
    public final SwipeCallback callback;
    public final RecyclerView.ViewHolder holder;

    public SwipeDeleteConfirm(SwipeCallback callback, RecyclerView.ViewHolder holder) {
        this.callback = callback;
        this.holder = holder;
    }

    @Override
    public void action(View view, int which, Bundle bundle) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            // Rebinding the item redraws it in its normal place after the swipe moved it aside.
            callback.scheduleInfo.pillAdapter.notifyItemChanged(holder.getAdapterPosition());
            return;
        }

        JSONObject pill = Utils.getJSONObjectInJA(
                callback.scheduleInfo.pillAdapter.getJSONArray(),
                holder.getAdapterPosition());
        Handler handler = new Handler(new DeleteResultHandler(SwipeDeleteConfirm.this));

        // Pills that isAppDefineUuid accepts are only marked in local storage, keyed by schedule
        // uuid and pill uuid. All others go to the server with the login token.
        if (callback.interactor.isAppDefineUuid(pill)) {
            callback.interactor.deleteSchedulePillMarkByIdsAsync(
                callback.interactor.optUuid(callback.schedule),
                callback.interactor.optUuid(pill),
                handler);
            return;
        }

        ConnectEvent.getInstance().deleteSchedulePill(
                callback.scheduleInfo,
                callback.interactor.readLoginToken(),
                pill.optString("uuid"),
                callback.schedule.optString("uuid"),
                handler);
    }
}
