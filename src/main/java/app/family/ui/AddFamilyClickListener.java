/*
 * Handles a tap on the add control of the family screen. It sets a global flag, does nothing while
 * the fragment is not resumed, and shows a toast when no network is available but still continues.
 * When the status image is visible it runs the supplied action instead of navigating. Otherwise it
 * starts the add-member screen for a result, with a scene transition, and passes whether the
 * second role button is checked.
 */
package app.family.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.family.FamilyAdd;
import com.velvivio.tallavo.view.fragment.FragmentFamily;

/**
 * Click handler that opens the add/invite family screen or runs the
 * given action while the status image is visible.
 */
public class AddFamilyClickListener implements View.OnClickListener {

    /**
     * The click depends on this fragment's resumed state, its activity, its role toggle and its
     * startActivityForResult.
     */
    public final FragmentFamily fragment;
    public final Resources resources;
    /**
     * Its visibility alone decides between running directAction and opening the add screen.
     */
    public final ImageView statusView;
    public final Runnable directAction;
    public final Toolbar toolbar;
    public final RadioButton[] roleButtons;

    public AddFamilyClickListener(FragmentFamily fragment,
                                  Resources resources,
                                  ImageView statusView,
                                  Runnable directAction,
                                  Toolbar toolbar,
                                  RadioButton[] roleButtons) {
        this.fragment = fragment;
        this.resources = resources;
        this.statusView = statusView;
        this.directAction = directAction;
        this.toolbar = toolbar;
        this.roleButtons = roleButtons;
    }

    @Override
    public void onClick(View view) {
        // The flag is set before the resumed check, so it is set even on taps that then return
        // early.
        Global.shouldIgnoreForGoHomePage = true;

        if (!fragment.isResumed())
            return;

        // The toast is only a warning; the branch below runs with or without a connection.
        if (!NetworkUtils.isAvailable(fragment.getActivity())) {
            Utils.setToast(fragment.getActivity(), resources.getString(R.string.common_network_not_available));
        }

        if (statusView.getVisibility() == View.VISIBLE) {
            directAction.run();
        } else {
            // The toolbar is always a shared element, under the transition name "toolbar". A
            // Button tap also shares the tapped view as "sharedElement"; other views share only
            // the toolbar.
            Pair toolbarP = Pair.create(toolbar, "toolbar");

            Bundle animation;
            if (view instanceof Button) {
                Pair buttonP = Pair.create(view, "sharedElement");
                animation = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), toolbarP, buttonP).toBundle();
            } else {
                animation = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), toolbarP).toBundle();
            }

            Intent familyAdd = new Intent(fragment.getActivity(), FamilyAdd.class);
            // True only when the toggle's checked id equals roleButtons[1]; with roleButtons[0]
            // checked, or nothing checked, the extra is false.
            familyAdd.putExtra("isAddCaregiver", fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[1].getId());
            // The result comes back to the fragment under request code REQUEST_CODE_ADD.
            fragment.startActivityForResult(familyAdd, FragmentFamily.REQUEST_CODE_ADD, animation);
        }
    }

}
