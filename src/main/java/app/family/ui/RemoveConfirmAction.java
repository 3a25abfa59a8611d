/*
 * Carries out the answer to the swipe-remove confirmation dialog. A positive answer sends the
 * removal request for the checked role and hands the reply to a RemoveMemberHandler bound to this
 * action. Any other answer rebinds the swiped row so it returns to place. The holder and member
 * come from the swipe, so the handler patches the same row.
 */
package app.family.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.model.connect.ConnectEvent;

import org.json.JSONObject;

/**
 * Confirmation click action of the swipe-remove flow.
 */
public class RemoveConfirmAction implements SubWindow.ClickAction {

    public final FamilySwipeRemoveCallback callback;
    public final RecyclerView.ViewHolder holder;
    public final JSONObject member;

    public RemoveConfirmAction(FamilySwipeRemoveCallback callback,
                               RecyclerView.ViewHolder holder,
                               JSONObject member) {
        this.callback = callback;
        this.holder = holder;
        this.member = member;
    }

    @Override
    public void action(View view, int which, Bundle b) {
        // Only BUTTON_POSITIVE removes; negative or any other value is treated as cancel.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The handler reaches the fragment, adapter and storage through this.callback, and the
            // row through holder.
            Handler handler = new Handler(new RemoveMemberHandler(this));
            // With neither role checked, no request is sent and the row stays swiped out.
            if (callback.fragment.roleToggle.getCheckedRadioButtonId() == callback.roleButtons[0].getId())
                ConnectEvent.getInstance().removeFamily(callback.fragment.getActivity(), callback.storage.readLoginToken(), callback.storage.optUuid(member), handler);
            else if (callback.fragment.roleToggle.getCheckedRadioButtonId() == callback.roleButtons[1].getId())
                ConnectEvent.getInstance().removeHealthTeam(callback.fragment.getActivity(), callback.storage.readLoginToken(), callback.storage.optUuid(member), handler);
        } else {
            // notifyItemChanged rebinds the row, which brings the swiped view back.
            callback.adapter.notifyItemChanged(holder.getAdapterPosition());
        }
    }

}
