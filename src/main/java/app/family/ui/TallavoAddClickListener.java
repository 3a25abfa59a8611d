package app.family.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.fragment.FragmentTallavo;
import com.velvivio.tallavo.view.pillboxes.TallavoAddRootView;

/**
 * Opens the add-tallavo screen and passes the current tallavo list as a JSON string.
 */
public class TallavoAddClickListener implements View.OnClickListener {

    public final FragmentTallavo fragment;

    public final Toolbar toolbar;

    public TallavoAddClickListener(FragmentTallavo fragment, Toolbar toolbar) {
        this.fragment = fragment;
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View v) {
        // Set even when the click is dropped below.
        Global.shouldIgnoreForGoHomePage = true;
        // Clicks while the fragment is not resumed are dropped, including the delayed performClick
        // from TallavoFabClickRunnable.
        if (!this.fragment.isResumed()) return;
        Pair<View, String> pair = Pair.create((View) this.toolbar, "toolbar");
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(this.fragment.getActivity(), pair).toBundle();
        Intent tallavoIntent = new Intent(this.fragment.getActivity(), TallavoAddRootView.class);
        tallavoIntent.putExtra("pillboxes", this.fragment.adapter.getJSONArray().toString());
        this.fragment.startActivity(tallavoIntent, options);
    }

}
