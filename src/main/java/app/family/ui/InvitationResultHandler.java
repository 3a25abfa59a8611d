/*
 * Handles messages that ask to accept (what 0) or remove (what 1) an invited member, with m.obj
 * carrying that member's JSON. The checked role decides the path. For the first role, accept and
 * remove each call ConnectEvent and refresh the list when the reply arrives. For the second role,
 * accept opens the permission screen for a result, and remove calls removeHealthTeam and then
 * refreshes. Other what values only set the global flag.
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

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.family.FamilyPermission;
import com.velvivio.tallavo.view.fragment.FragmentFamily;

import org.json.JSONObject;

/**
 * Handles accept (what 0) and remove (what 1) requests for an invited member.
 */
public class InvitationResultHandler implements Handler.Callback {

    public final FragmentFamily fragment;
    public final RadioButton[] roleButtons;
    public final StorageInteractor storage;
    public final Toolbar toolbar;

    public InvitationResultHandler(FragmentFamily fragment,
                                   RadioButton[] roleButtons,
                                   StorageInteractor storage,
                                   Toolbar toolbar) {
        this.fragment = fragment;
        this.roleButtons = roleButtons;
        this.storage = storage;
        this.toolbar = toolbar;
    }

    @Override
    public boolean handleMessage(Message m) {
        // The flag is set for every message, including what values that are not handled.
        Global.shouldIgnoreForGoHomePage = true;
        int what = m.what;
        // The cast happens before what is checked, so every message's obj must be a JSONObject or
        // null; any other type throws ClassCastException.
        JSONObject processMember = (JSONObject) m.obj;

        if (what == 0) {
            if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[0].getId()) {
                // The reply message is not read; any reply leads to a full reload through the
                // fragment's refreshListener.
                ConnectEvent.getInstance().acceptFamily(fragment.getActivity(), storage.readLoginToken(), storage.optUuid(processMember), new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        fragment.refreshListener.onRefresh();
                        return false;
                    }
                }));
            } else if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[1].getId()) {
                // Only the toolbar is shared in this transition, under the name "toolbar".
                Pair toolbarP = Pair.create(toolbar, "toolbar");
                Bundle animation = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), toolbarP).toBundle();

                Intent familyPermission = new Intent(fragment.getActivity(), FamilyPermission.class);
                // The member is passed as a JSON string, since Intent extras cannot hold a
                // JSONObject directly.
                familyPermission.putExtra("member", processMember.toString());
                // The code goes both as an extra and to startActivityForResult, so the opened
                // screen and the result handler both see REQUEST_CODE_REVIEW.
                familyPermission.putExtra("requestCode", FragmentFamily.REQUEST_CODE_REVIEW);
                fragment.startActivityForResult(familyPermission, FragmentFamily.REQUEST_CODE_REVIEW, animation);
            }
        } else if (what == 1) {
            if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[0].getId()) {
                ConnectEvent.getInstance().removeFamily(fragment.getActivity(), storage.readLoginToken(), storage.optUuid(processMember), new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        fragment.refreshListener.onRefresh();
                        return false;
                    }
                }));
            } else if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[1].getId()) {
                // Caregiver removal uses a different call from family removal, but the same
                // refresh on reply.
                ConnectEvent.getInstance().removeHealthTeam(fragment.getActivity(), storage.readLoginToken(), storage.optUuid(processMember), new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        fragment.refreshListener.onRefresh();
                        return false;
                    }
                }));
            }
        }
        // The method returns false for every message.
        return false;
    }

}
