/*
 * Sends the permission switches for a health-team member to the server. In review mode it sends
 * them by uuid; in any other mode it updates them by phone and uuid. A Handler then either returns
 * to the caller or, when adding, moves on to the invite screen. The switch values travel in the
 * request, while the result or next screen receives the member string from the incoming intent.
 */
package app.family.dose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.family.FamilyInvite;
import com.velvivio.tallavo.view.family.FamilyPermission;
import com.velvivio.tallavo.view.fragment.FragmentFamily;

import org.json.JSONObject;

public class FamilyPermissionSaveListener implements View.OnClickListener {
    public final FamilyPermission permission;
    /**
     * mode is compared with FragmentFamily request codes. It selects both the server call made and
     * what happens after the reply.
     */
    public final int              mode;
    public final Toolbar          toolbar;
    public final Button           button;
    public final StorageInteractor interactor;
    /**
     * The member JSON supplies the uuid and phone for the request. The extras passed onward come
     * from the intent's "member" string instead.
     */
    public final JSONObject       member;
    public final Switch[]         switches;

    public FamilyPermissionSaveListener(FamilyPermission permission,
                                        int mode, Toolbar toolbar, Button button, StorageInteractor interactor, JSONObject member, Switch[] switches) {
        this.permission = permission;
        this.mode = mode;
        this.toolbar = toolbar;
        this.button = button;
        this.interactor = interactor;
        this.member = member;
        this.switches = switches;
    }

    @Override
    public void onClick(View v) {
        // Bound to the UI thread's looper because onClick runs there. It never reads the message,
        // so any reply triggers the same navigation.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every mode except REQUEST_CODE_ADD returns the member string exactly as it came
                // in the intent, without the switch choices, and closes.
                if (FamilyPermissionSaveListener.this.mode != FragmentFamily.REQUEST_CODE_ADD) {

                    permission.setResult(Activity.RESULT_OK,
                            new Intent()
                                    .putExtra("member",
                                            permission.getIntent().getStringExtra("member")));
                    ActivityCompat.finishAfterTransition(permission);
                } else {
                    // In add mode the toolbar and button are shared into FamilyInvite under the
                    // same transition names the add screen uses. The activity finishes right after
                    // starting it, so Back does not return here.
                    Pair<View,
                            String> p = Pair.create(toolbar, "toolbar");
                    Pair<View,
                            String> q = Pair.create(button, "sharedElement");
                    Bundle b = ActivityOptionsCompat.makeSceneTransitionAnimation(permission, p, q).toBundle();

                    Intent i = new Intent(permission, FamilyInvite.class)
                            .putExtra("member",
                                    permission.getIntent().getStringExtra("member"));
                    permission.startActivity(i, b);
                    permission.finish();
                }
                // Returning false marks the message as not handled by this callback.
                return false;
            }
        });
        // Mode REQUEST_CODE_REVIEW reviews by uuid, and every other mode updates by phone and uuid.
        // Both read switches[0] and switches[1], so at least two switches are required.
        if (mode == FragmentFamily.REQUEST_CODE_REVIEW) {

            // Each mode sends one request, and its handler runs the navigation above when the
            // reply arrives.
            ConnectEvent.getInstance()
                    .reviewHealthTeam(permission, interactor.readLoginToken(), interactor.optUuid(member), switches[0].isChecked(), switches[1].isChecked(), handler);
        } else {

            ConnectEvent.getInstance()
                    .updateHealthTeam(permission, interactor.readLoginToken(), interactor.optFamiliesMemberPhone(member, null), interactor.optUuid(member), switches[0].isChecked(), switches[1].isChecked(), handler);
        }
    }
}
