/*
 * Lets the user swipe a family or caregiver row away and confirm the removal. Rows cannot be
 * dragged. Swiping left or right fades and slides the row, and clearView restores full opacity
 * when the gesture ends. When a swipe completes, onSwiped finds the member JSON for the row,
 * builds a role-specific message from the member's name or phone, and opens a confirm dialog whose
 * RemoveConfirmAction performs or cancels the removal. RemoveConfirmAction and RemoveMemberHandler
 * reach the fragment, adapter, storage and onRemoved through this object's fields.
 */
package app.family.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.fragment.FragmentFamily;
import com.velvivio.tallavo.view.widget.RecyclerAdapterFamily;

import org.json.JSONObject;

/**
 * ItemTouchHelper.Callback that allows swiping a family/caregiver item away
 * and confirms the removal through a sub-window.
 */
public class FamilySwipeRemoveCallback extends ItemTouchHelper.Callback {

    public final FragmentFamily fragment;
    public final RecyclerAdapterFamily adapter;
    public final StorageInteractor storage;
    public final RadioButton[] roleButtons;
    public final Resources resources;
    /**
     * RemoveMemberHandler runs this after any reply other than what -1.
     */
    public final Runnable onRemoved;

    public FamilySwipeRemoveCallback(FragmentFamily fragment,
                                     RecyclerAdapterFamily adapter,
                                     StorageInteractor storage,
                                     RadioButton[] roleButtons,
                                     Resources resources,
                                     Runnable onRemoved) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.storage = storage;
        this.roleButtons = roleButtons;
        this.resources = resources;
        this.onRemoved = onRemoved;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerView.ViewHolder holderTarget) {
        // Returning false rejects every move, and getMovementFlags gives no drag directions.
        return false;
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);

        // This resets the partial alpha that onChildDraw set during the swipe.
        if (holder.itemView.getAlpha() < 1) {
            holder.itemView.setAlpha(1);
        }
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
        // Swipes are allowed in both horizontal directions; START and END follow the layout
        // direction.
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return ItemTouchHelper.Callback.makeMovementFlags(0, swipeFlags);
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / holder.itemView.getWidth();
            holder.itemView.setAlpha(alpha);
            // The translation is applied here instead of in super, so the default swipe drawing is
            // skipped.
            holder.itemView.setTranslationX(dX);
        } else {
            // Other action states use the default drawing.
            super.onChildDraw(canvas, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        JSONObject member;
        // TYPE_HEADER rows take their member from header data index 0; other rows index the main
        // array by their position in the body (the adapter position less the header rows).
        if (holder.getItemViewType() == RecyclerAdapterFamily.TYPE_HEADER)
            member = Utils.getJSONObjectInJA(adapter.getHeaderData(), 0);
        else
            member = Utils.getJSONObjectInJA(adapter.getJSONArray(), adapter.getOffsetPositionInBody(holder.getAdapterPosition()));

        String name;
        // Members without a uuid are labelled by phone number; members with a uuid are labelled by
        // name.
        if (TextUtils.isEmpty(storage.optFamiliesMemberUuid(member)))
            name = storage.optFamiliesMemberPhone(member, null);
        else
            name = storage.optFamiliesMemberName(member);

        // The message falls back to the bare name when neither role is checked.
        String message = name;
        if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[0].getId())
            message = resources.getString(R.string.family_family_remove_text, name);
        else if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[1].getId())
            message = resources.getString(R.string.family_caregiver_remove_text, name);

        // Nothing is removed here; the row stays swiped out until the dialog's action rebinds it
        // or the removal reply updates the adapter.
        SubWindow.alertBuilderConfirm(fragment.getActivity(),
                null,
                message,
                resources.getString(R.string.remove),
                resources.getString(R.string.cancel),
                new RemoveConfirmAction(this, holder, member));
    }

}
