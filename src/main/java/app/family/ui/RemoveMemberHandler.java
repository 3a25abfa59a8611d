/*
 * Applies the reply of a swipe-removal request to the list. A what of -1 only rebinds the swiped
 * row. Any other what removes the member locally from the fragment's list for the checked role,
 * gives that list back to the adapter, notifies the adapter and runs onRemoved. Header rows are
 * matched by uuid in the invitation list, and body rows by position.
 */
package app.family.ui;

import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.view.widget.RecyclerAdapterFamily;

/**
 * Handles the connect result for removing a member and patches the adapter state.
 */
public class RemoveMemberHandler implements Handler.Callback {

    public final RemoveConfirmAction confirmAction;

    public RemoveMemberHandler(RemoveConfirmAction confirmAction) {
        this.confirmAction = confirmAction;
    }

    @Override
    public boolean handleMessage(Message m) {
        FamilySwipeRemoveCallback callback = confirmAction.callback;

        // what -1 leaves all data untouched; the rebind returns the swiped view to place.
        if (m.what == -1) {
            callback.adapter.notifyItemChanged(confirmAction.holder.getAdapterPosition());
        } else {
            // TYPE_HEADER rows come from header data, so the member is found by uuid in the
            // checked role's invitation list.
            if (confirmAction.holder.getItemViewType() == RecyclerAdapterFamily.TYPE_HEADER) {
                if (callback.fragment.roleToggle.getCheckedRadioButtonId() == callback.roleButtons[0].getId()) {
                    // remove changes the array the fragment holds, and setHeaderData then hands
                    // that same array to the adapter again.
                    int pos = callback.storage.findPositionByUuid(callback.fragment.familyInvitations, callback.storage.optUuid(confirmAction.member));
                    callback.fragment.familyInvitations.remove(pos);
                    callback.adapter.setHeaderData(callback.fragment.familyInvitations);
                } else if (callback.fragment.roleToggle.getCheckedRadioButtonId() == callback.roleButtons[1].getId()) {
                    int pos = callback.storage.findPositionByUuid(callback.fragment.caregiverInvitations, callback.storage.optUuid(confirmAction.member));
                    callback.fragment.caregiverInvitations.remove(pos);
                    callback.adapter.setHeaderData(callback.fragment.caregiverInvitations);
                }

                // When no invitations are left, only the single swiped row is reported removed and
                // changed; otherwise the whole list is redrawn.
                if (callback.adapter.getHeaderData() == null || callback.adapter.getHeaderData().length() == 0) {
                    callback.adapter.notifyItemRangeRemoved(confirmAction.holder.getAdapterPosition(), 1);
                    callback.adapter.notifyItemRangeChanged(confirmAction.holder.getAdapterPosition(), 1);
                } else {
                    callback.adapter.notifyDataSetChanged();
                }
            } else {
                // The body index is the adapter position less one when header data is non-empty,
                // so the header counts as one row. For example, with invitations present adapter
                // position 3 maps to index 2, and with none it maps to 3.
                int position = (callback.adapter.getHeaderData() == null || callback.adapter.getHeaderData().length() == 0) ? confirmAction.holder.getAdapterPosition() : confirmAction.holder.getAdapterPosition() - 1;

                if (callback.fragment.roleToggle.getCheckedRadioButtonId() == callback.roleButtons[0].getId()) {
                    callback.fragment.familyItems.remove(position);
                    callback.adapter.setJSONArray(callback.fragment.familyItems);
                } else if (callback.fragment.roleToggle.getCheckedRadioButtonId() == callback.roleButtons[1].getId()) {
                    callback.fragment.caregiverMembers.remove(position);
                    callback.adapter.setJSONArray(callback.fragment.caregiverMembers);
                }
                // One row is reported removed and one changed, both at the swiped position.
                callback.adapter.notifyItemRangeRemoved(confirmAction.holder.getAdapterPosition(), 1);
                callback.adapter.notifyItemRangeChanged(confirmAction.holder.getAdapterPosition(), 1);
            }
            // This runs after every reply other than -1, for header and body rows alike.
            callback.onRemoved.run();
        }
        return false;
    }

}
