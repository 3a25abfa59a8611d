/*
 * Handles taps on the family list and routes each tap to one of two screens. When the second role
 * button is checked, the tapped member opens the permission screen for a result. Otherwise, if the
 * member may receive or access data and has a reminder id, the member's schedule is fetched and
 * the reply is forwarded to a local handler. When the reminder status is 1, that handler moves the
 * member to the front of the stored read-items list and refreshes the family badge. It then opens
 * the dose status screen with the member's details and the fetched schedule.
 */
package app.family.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.family.FamilyDoseStatus;
import com.velvivio.tallavo.view.family.FamilyPermission;
import com.velvivio.tallavo.view.fragment.FragmentFamily;
import com.velvivio.tallavo.view.widget.RecyclerAdapterFamily;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyItemClickListener implements CustomRecyclerAdapter.OnItemClickListener {

    public final RecyclerAdapterFamily adapter;

    public final StorageInteractor interactor;

    public final FragmentFamily fragment;

    public final RadioButton[] buttons;

    public final Toolbar toolbar;

    public FamilyItemClickListener(FragmentFamily fragment, RecyclerAdapterFamily adapter, StorageInteractor interactor, RadioButton[] buttons, Toolbar toolbar) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.interactor = interactor;
        this.buttons = buttons;
        this.toolbar = toolbar;
    }

    @Override
    public void onItemClick(final CustomRecyclerAdapter adapter, RecyclerView.ViewHolder holder, String key, int position) {
        // The flag is set on every tap, including header rows and ignored rows, because it comes
        // before every early return.
        Global.shouldIgnoreForGoHomePage = true;
        // TYPE_HEADER rows never open anything.
        if (holder.getItemViewType() == RecyclerAdapterFamily.TYPE_HEADER) return;
        // The adapter position is converted by getOffsetPositionInBody before it indexes the
        // adapter's JSON array.
        final JSONObject member = Utils.getJSONObjectInJA(adapter.getJSONArray(), this.adapter.getOffsetPositionInBody(position));
        // Rows whose member uuid is empty open nothing.
        if (this.interactor.optFamiliesMemberUuid(member).equals("")) return;
        // The role toggle picks the target: with buttons[1] checked the permission screen opens,
        // and any other choice takes the dose status path.
        if (this.fragment.roleToggle.getCheckedRadioButtonId() == this.buttons[1].getId()) {
            Pair pair = Pair.create(this.toolbar, "toolbar");
            Bundle anim = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), pair).toBundle();
            Intent intent = new Intent(fragment.getActivity(), FamilyPermission.class);
            intent.putExtra("member", member.toString());
            // The same code 33 goes both in this extra and in startActivityForResult.
            intent.putExtra("requestCode", 33);
            this.fragment.startActivityForResult(intent, 33, anim);
        } else {
            // Members with neither permission open nothing.
            if (!this.interactor.optFamiliesPermissionCanReceive(member) && !this.interactor.optFamiliesPermissionCanAccess(member)) return;
            // The handler is built before the request so that the reply callback below can target
            // it; msg.obj carries the first fetched schedule, or null.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (FamilyItemClickListener.this.interactor.optIntFamilyReminderStatus(member) == 1) {
                        // drop stored entries of the same reminder, then store this one at index 0
                        StorageInteractor storage = StorageInteractor.getInstance();
                        JSONArray readedItems = StorageInteractor.getInstance().readReadedFamilyItemsSync();
                        // The i-- after remove keeps the loop from skipping the element that
                        // slides down into index i.
                        for (int i = 0; i < readedItems.length(); i++) {
                            JSONObject readedItem = readedItems.optJSONObject(i);
                            if (storage.optFamiliesMemberUuid(readedItem).equals(storage.optFamiliesMemberUuid(member))
                                    && storage.optLongFamilyReminderTimestamp(readedItem) == storage.optLongFamilyReminderTimestamp(member)) {
                                readedItems.remove(i--);
                            }
                        }
                        try {
                            // JSONArray has no insert, so the elements are shifted right by one,
                            // which grows the array, before index 0 is overwritten; for [A, B] the
                            // steps give [A, B, B], then [A, A, B], then [member, A, B].
                            for (int j = readedItems.length(); j > 0; j--) {
                                readedItems.put(j, readedItems.opt(j - 1));
                            }
                            readedItems.put(0, member);
                        } catch (Exception ignored) {}
                        // Written before updateFamilyBadge so the badge counts the updated
                        // list.
                        storage.writeReadedFamilyItemsSync(readedItems);
                        fragment.updateFamilyBadge();
                    }
                    Pair pair = Pair.create(toolbar, "toolbar");
                    Bundle anim = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), pair).toBundle();
                    Intent intent = new Intent(fragment.getActivity(), FamilyDoseStatus.class);
                    intent.putExtra("name", FamilyItemClickListener.this.interactor.optFamiliesMemberName(member));
                    intent.putExtra("phone", FamilyItemClickListener.this.interactor.optFamiliesMemberPhone(member, null));
                    intent.putExtra("percentage", FamilyItemClickListener.this.interactor.optFamilyMemberEatPercentage(member));
                    intent.putExtra("can_access", FamilyItemClickListener.this.interactor.optFamiliesPermissionCanAccess(member));
                    intent.putExtra("dose_status", FamilyItemClickListener.this.interactor.optIntFamilyReminderStatus(member));
                    intent.putExtra("family_member_id", FamilyItemClickListener.this.interactor.optFamiliesMemberUuid(member));
                    intent.putExtra("avatar_url", FamilyItemClickListener.this.interactor.optFamiliesMemberAvatarUrl(member));
                    intent.putExtra("schedule_time", FamilyItemClickListener.this.interactor.optFamilyReminderTimestamp(member));
                    // A null msg.obj, as from an empty schedule array, puts a null extra.
                    intent.putExtra("schedule_obj", msg.obj == null ? null : msg.obj.toString());
                    intent.putExtra("is_status_changed", FamilyItemClickListener.this.interactor.optEatHistoryStatusChanged(member));
                    intent.putExtra("displaytype", 1);
                    FamilyItemClickListener.this.fragment.startActivity(intent, anim);
                    return false;
                }
            });
            // Without a reminder uuid nothing is fetched, so the handler never runs and no screen
            // opens.
            if (this.interactor.optFamilyReminderUuid(member).equals("")) {
                return;
            }
            if (this.interactor.optFamiliesPermissionCanReceive(member) || this.interactor.optFamiliesPermissionCanAccess(member)) {
                ConnectEvent.getInstance().getFamilySchedulesById(fragment.getActivity(), this.interactor.readLoginToken(), this.interactor.optFamiliesMemberUuid(member), this.interactor.optFamilyReminderUuid(member), new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message reply) {
                        // The reply's obj is cast straight to JSONArray; optJSONObject(0) yields
                        // null when the array is empty, and that reaches the dose screen as a null
                        // schedule_obj.
                        JSONArray schedules = (JSONArray) reply.obj;
                        // Message.obtain(handler) sets handler as the target, so sendMessage
                        // delivers to the callback built above.
                        Message msg = Message.obtain(handler);
                        msg.obj = schedules.optJSONObject(0);
                        handler.sendMessage(msg);
                        return false;
                    }
                }));
            } else {
                this.interactor.deleteFamilySchedulesAsync(handler);
            }
        }
    }

}
