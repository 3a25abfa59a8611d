/*
 * Recomputes which parts of the family screen are shown, from network availability, the adapter's
 * item count and the checked role. With no network and no items, it shows the no-network image,
 * the body message and a retry button, and places the image once layout is done. With a network,
 * or with items, and no items, it shows the empty image, both messages and an add button. With
 * items it shows only the list and may show the floating button. In the last two cases it also
 * sets the global family index and role-specific texts, and it does all of this only while the
 * fragment is resumed.
 */
package app.family.ui;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.DisplayUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.fragment.FragmentFamily;
import com.velvivio.tallavo.view.widget.RecyclerAdapterFamily;

/**
 * Updates the empty-state UI (FAB visibility, images, texts and
 * button labels) of the family fragment.
 */
public class FamilyEmptyStateUpdater implements Runnable {

    public final FragmentFamily fragment;
    public final RecyclerAdapterFamily adapter;
    public final FloatingActionButton fab;
    public final RecyclerView recyclerView;
    public final ImageView noNetworkImage;
    public final ImageView emptyImage;
    /**
     * Index 0 is shown only in the empty layout, and index 1 in both the empty and no-network
     * layouts. The last entry anchors the placement of the no-network image, so the array needs at
     * least two entries.
     */
    public final TextView[] messageViews;
    public final Button actionButton;
    public final StorageInteractor storage;
    public final SwipeRefreshLayout refreshLayout;
    public final RadioButton[] roleButtons;
    public final Resources resources;

    public FamilyEmptyStateUpdater(FragmentFamily fragment,
                                   RecyclerAdapterFamily adapter,
                                   FloatingActionButton fab,
                                   RecyclerView recyclerView,
                                   ImageView noNetworkImage,
                                   ImageView emptyImage,
                                   TextView[] messageViews,
                                   Button actionButton,
                                   StorageInteractor storage,
                                   SwipeRefreshLayout refreshLayout,
                                   RadioButton[] roleButtons,
                                   Resources resources) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.fab = fab;
        this.recyclerView = recyclerView;
        this.noNetworkImage = noNetworkImage;
        this.emptyImage = emptyImage;
        this.messageViews = messageViews;
        this.actionButton = actionButton;
        this.storage = storage;
        this.refreshLayout = refreshLayout;
        this.roleButtons = roleButtons;
        this.resources = resources;
    }

    @Override
    public void run() {
        // While the fragment is not resumed nothing changes. Otherwise the no-network branch needs
        // both a missing connection and a count of zero or less; with items but no network, the
        // else path shows the list.
        if (fragment.isResumed()) {
            // No network connection
            if (!NetworkUtils.isAvailable(fragment.getActivity()) && adapter.getItemCount() <= 0) {
                // Hide the Floating Action Button
                fab.hide();

                // Show the no-network-connection layout
                emptyImage.setVisibility(View.GONE);
                // The first message view is hidden here, so in this layout only the body text and
                // the button carry text.
                messageViews[0].setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                noNetworkImage.setVisibility(View.VISIBLE);
                messageViews[1].setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);

                // Once laid out, place the no-network image between the last text and the button
                noNetworkImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so the margin is computed once;
                        // otherwise later layout passes, including the one setLayoutParams
                        // triggers below, would run it again.
                        noNetworkImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // This is the free vertical space between the bottom of the last message
                        // view and the top of the button. For example, a button at y 900 and a
                        // last message at y 500 with height 100 give 300.
                        float imageViewMoreTopMargin = actionButton.getY() - messageViews[messageViews.length-1].getY() - messageViews[messageViews.length-1].getHeight();
                        // The space left after the image's own height goes to
                        // DisplayUtils.getRatioGoldenReverse and the result is truncated to int.
                        // With 300 free and an image 120 high, the input is 180.
                        int noNetworkTopMargin = (int) DisplayUtils.getRatioGoldenReverse(imageViewMoreTopMargin - noNetworkImage.getHeight());
                        // The margin has a floor of half the button height, taken by a right
                        // shift; a 96 px button gives a minimum margin of 48.
                        if (noNetworkTopMargin < (actionButton.getHeight() >> 1))
                            noNetworkTopMargin = actionButton.getHeight() >> 1;
                        ((RelativeLayout.LayoutParams) noNetworkImage.getLayoutParams()).topMargin = noNetworkTopMargin;
                        // Setting the same params object back makes the view apply the changed top
                        // margin.
                        noNetworkImage.setLayoutParams(noNetworkImage.getLayoutParams());
                    }
                });

                messageViews[1].setText(resources.getString(R.string.common_network_not_available));
                actionButton.setText(resources.getString(R.string.common_retry));
            } else {
                // This path is reached with a network, or without one while items exist; a count
                // of exactly 0 picks the empty layout.
                if (adapter.getItemCount() == 0) {
                    // Hide the Floating Action Button
                    fab.hide();

                    // Show the empty-case layout
                    recyclerView.setVisibility(View.GONE);
                    noNetworkImage.setVisibility(View.GONE);
                    emptyImage.setVisibility(View.VISIBLE);
                    messageViews[0].setVisibility(View.VISIBLE);
                    messageViews[1].setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    // Show the Floating Action Button
                    if (storage.isGuideFamily())
                        Main.floatingActionButtonVisible(fab, refreshLayout);

                    // The floating button is shown only when storage.isGuideFamily() returns true;
                    // otherwise its state is left as it was. All empty-state views are then hidden
                    // and the list is shown.
                    emptyImage.setVisibility(View.GONE);
                    noNetworkImage.setVisibility(View.GONE);
                    messageViews[0].setVisibility(View.GONE);
                    messageViews[1].setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Global.familyIndex and the texts follow the checked role: 0 for roleButtons[0]
                // and 1 for roleButtons[1]. With neither checked, both keep their old values. The
                // texts are set even when the list is showing and the message views are hidden.
                if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[0].getId()) {
                    Global.familyIndex = 0;
                    messageViews[0].setText(resources.getString(R.string.family_family));
                    messageViews[1].setText(resources.getString(R.string.family_family_no_member_text));
                } else if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[1].getId()) {
                    Global.familyIndex = 1;
                    messageViews[0].setText(resources.getString(R.string.family_caregiver));
                    messageViews[1].setText(resources.getString(R.string.family_caregiver_no_member_text));
                }
                // Both non-network branches relabel the button as add, which replaces the retry
                // label the no-network branch may have set.
                actionButton.setText(resources.getString(R.string.add));
            }
        }
    }

}
