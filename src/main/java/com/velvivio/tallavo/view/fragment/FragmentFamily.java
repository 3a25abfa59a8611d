/*
 * Builds the family tab's whole screen in code: a SwipeRefreshLayout root wrapping a
 * RelativeLayout that stacks a two-button role toggle, empty-state icon and texts, a no-network
 * icon, an add button and a RecyclerView. Behaviour is handed to helper objects (empty-state
 * updater, swipe-to-remove callback, refresh, role-check, click and invitation handlers), each
 * built in onCreateView with this fragment and the views it needs. onCreateView runs the first
 * refresh itself and then selects the toggle button at Global.familyIndex. onActivityResult runs
 * that same refresh after an OK result. updateFamilyBadge turns the invitation and reminder arrays
 * into the bottom-navigation badge and keeps the count in Global.familyBadgeCount.
 */
package com.velvivio.tallavo.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.family.ui.AddFamilyClickListener;
import app.family.ui.FamilyEmptyStateUpdater;
import app.family.ui.FamilyItemClickListener;
import app.family.ui.FamilyRefreshListener;
import app.family.ui.FamilySwipeRemoveCallback;
import app.family.ui.FamilyTabGuideLayoutListener;
import app.family.ui.InvitationResultHandler;
import app.family.ui.RoleCheckedListener;

import com.flyingwing.android.util.DisplayUtils;
import com.flyingwing.android.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.widget.RecyclerAdapterFamily;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentFamily extends Fragment {

    /**
     * Together with REQUEST_CODE_ADD and the literal 33, an OK result for this code makes
     * onActivityResult run the refresh listener again.
     */
    public static final int REQUEST_CODE_REVIEW = 32;

    public static final int REQUEST_CODE_ADD = 31;

    /**
     * Nothing in this class assigns these arrays, so they stay null until set from outside;
     * updateFamilyBadge reads familyItems, familyInvitations and caregiverInvitations directly.
     */
    public JSONArray familyItems;
    public JSONArray caregiverMembers;
    public JSONArray familyInvitations;
    public JSONArray caregiverInvitations;
    /**
     * Assigned in onCreateView to the same FamilyRefreshListener that is attached to the swipe
     * layout, so a pull gesture and onActivityResult go through one refresh path.
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    /**
     * Null until onCreateView builds it; onStart checks for null before restoring the selection.
     */
    public RadioGroup roleToggle = null;

    /**
     * Must only be called after familyItems, familyInvitations and caregiverInvitations are non-null,
     * because their lengths are read directly.
     */
    public void updateFamilyBadge() {
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        // Reminders already marked as read; a reminder counts as read only when an entry here has
        // both the same member UUID and the same reminder timestamp.
        JSONArray readedFamilies = storageInteractor.readReadedFamilyItemsSync();

        // The badge starts with every caregiver and family invitation, then adds each active reminder that
        // has no matching entry in the read list.
        int familyBadgeCount = caregiverInvitations.length() + familyInvitations.length();
        int familyNoticeBadgeCount = 0;
        // Count active reminders that are not yet in the read list
        for (int i = 0; i < familyItems.length(); i++) {
            JSONObject itemJson = familyItems.optJSONObject(i);
            // Only reminders with status 1 whose permission allows receiving are counted. Each
            // such reminder raises familyNoticeBadgeCount whether or not it is read, while
            // familyBadgeCount only grows for unread ones.
            if (storageInteractor.optIntFamilyReminderStatus(itemJson) == 1 && storageInteractor.optFamiliesPermissionCanReceive(itemJson)) {
                boolean isContains = false;
                familyNoticeBadgeCount++;
                // Linear scan of the read list for each counted reminder, so the cost is counted
                // reminders times read entries.
                for (int j = 0; j < readedFamilies.length(); j++) {
                    JSONObject readed = readedFamilies.optJSONObject(j);
                    // Because the timestamp must match too, a newer reminder for a member who
                    // already has a read entry counts as unread again.
                    if (storageInteractor.optFamiliesMemberUuid(itemJson)
                            .equals(storageInteractor.optFamiliesMemberUuid(readed)) && storageInteractor.optLongFamilyReminderTimestamp(readed) == storageInteractor.optLongFamilyReminderTimestamp(itemJson)) {
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    familyBadgeCount++;
                }
            }
        }

        // With 0 caregiver invitations, 0 family invitations and 3 active reminders none of which are read, both counts are 3
        // and the read list is emptied. If all counts are 0, it is emptied as well.
        if (familyNoticeBadgeCount == familyBadgeCount - caregiverInvitations.length() - familyInvitations.length()) {
            storageInteractor.writeReadedFamilyItemsSync(new JSONArray());
        }

        // The badge slot is changed only when the new count is positive or the previous one was;
        // with both at zero nothing is added or removed.
        if (familyBadgeCount > 0 || Global.familyBadgeCount > 0) {
            if (familyBadgeCount > 0) {
                Main.addBadge(getActivity(), 2, String.valueOf(familyBadgeCount));
            } else {
                Main.removeBadge(getActivity(), 2);
            }
        }

        // Stored globally so the next call can tell whether a badge was showing and needs
        // removing.
        Global.familyBadgeCount = familyBadgeCount;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a result other than RESULT_OK, leaves the list as it is.
        if ((requestCode == REQUEST_CODE_ADD || requestCode == 33 || requestCode == REQUEST_CODE_REVIEW) && resultCode == Activity.RESULT_OK) {
            refreshListener.onRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Resources resources = getActivity().getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The flag is passed to Utils.getTextSize when sizing the toggle and add-button text.
        boolean isFillScreen = DisplayUtils.isFillScreen(displayMetrics, 480);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.floatingActionButton);
        int margin = resources.getDimensionPixelSize(R.dimen.dip16);

        CoordinatorLayout.LayoutParams swipeRefreshParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Top margin clears the status bar. Bottom margin clears both the system navigation bar
        // and the app's bottom navigation, so the list is not hidden behind them.
        swipeRefreshParams.topMargin = DataHold.getInstance().getStatusBarHeight();
        swipeRefreshParams.bottomMargin = DisplayUtils.measureNavigationBarHeight(getActivity(), displayMetrics) + Global.bottomNavigationViewHeight;

        // This layout is returned as the fragment's root view, which is what onDestroyView checks
        // for.
        SwipeRefreshLayout swipeRefresh = new SwipeRefreshLayout(getActivity());
        swipeRefresh.setId(R.id.swipeRefresh);
        swipeRefresh.setLayoutParams(swipeRefreshParams);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        ViewGroup.MarginLayoutParams contentParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        RelativeLayout contentLayout = new RelativeLayout(getActivity());
        contentLayout.setLayoutParams(contentParams);
        // SwipeRefreshLayout takes a single content child, so every other view is added to this
        // RelativeLayout.
        swipeRefresh.addView(contentLayout);

/* ============================= Start Role Toggle ============================= */
        int roleToggleWidth = (int) (displayMetrics.widthPixels * 0.9F);
        if (roleToggleWidth > resources.getDimensionPixelSize(R.dimen.dip480)) {
            roleToggleWidth = resources.getDimensionPixelSize(R.dimen.dip480);
        } else if (roleToggleWidth < resources.getDimensionPixelSize(R.dimen.dip280)) {
            roleToggleWidth = resources.getDimensionPixelSize(R.dimen.dip280);
        }
        int roleToggleHeight = resources.getDimensionPixelSize(R.dimen.dip48);

        RelativeLayout.LayoutParams roleToggleParams = new RelativeLayout.LayoutParams(roleToggleWidth, roleToggleHeight);
        roleToggleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        roleToggleParams.topMargin = margin;

        roleToggle = new RadioGroup(getActivity());
        roleToggle.setId(View.generateViewId());
        roleToggle.setOrientation(RadioGroup.HORIZONTAL);
        roleToggle.setLayoutParams(roleToggleParams);
        contentLayout.addView(roleToggle);

        RadioButton roleToggleButton[] = new RadioButton[2];
        for (int i = 0; i < roleToggleButton.length; i++) {
            roleToggleButton[i] = new RadioButton(getActivity());
            roleToggleButton[i].setId(View.generateViewId());
            // A transparent button drawable hides the radio circle, so only the background
            // selector shows which button is checked.
            roleToggleButton[i].setButtonDrawable(android.R.color.transparent);
            if (i == 0) {
                // Index 0 gets the left-edge background and index 1 the right-edge one. Each
                // button is the toggle width divided by 2, e.g. 960 px gives two 480 px buttons.
                roleToggleButton[i].setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_background_btn_toggle_left));
            } else if (i == 1) {
                roleToggleButton[i].setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_background_btn_toggle_right));
            } else {
                roleToggleButton[i].setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_background_btn_toggle_middle));
            }
            roleToggleButton[i].setLayoutParams(new LinearLayout.LayoutParams(
                    roleToggleWidth / roleToggleButton.length,
                    roleToggleHeight
            ));
            roleToggleButton[i].setGravity(Gravity.CENTER);
            roleToggleButton[i].setTextColor(Global.getTouchColorStateList(
                    getActivity(),
                    new int[]{
                            R.color.TextColorAlpha33,
                            R.color.ColorControlNormal,
                            R.color.ColorControlNormal,
                            R.color.ThemeColor
                    }
            ));
            roleToggleButton[i].setTextSize(Utils.getTextSize(16F, isFillScreen));
            roleToggleButton[i].setMaxLines(2);
            roleToggleButton[i].setEllipsize(TextUtils.TruncateAt.END);
            roleToggle.addView(roleToggleButton[i]);
        }
/* ============================= End Role Toggle ============================= */
/* ============================= Start No Family Icon ============================= */
        int iconWidth = (int) (displayMetrics.widthPixels * 0.8F);
        if (iconWidth > resources.getDimensionPixelSize(R.dimen.dip480)) {
            iconWidth = resources.getDimensionPixelSize(R.dimen.dip480);
        } else if (iconWidth < resources.getDimensionPixelSize(R.dimen.dip280)) {
            iconWidth = resources.getDimensionPixelSize(R.dimen.dip280);
        }
        int iconHeight = resources.getDimensionPixelSize(R.dimen.dip80);

        RelativeLayout.LayoutParams noFamilyIconParams = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        noFamilyIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        noFamilyIconParams.addRule(RelativeLayout.BELOW, roleToggle.getId());
        noFamilyIconParams.topMargin = margin;

        ImageView noFamilyIcon = new ImageView(getActivity());
        noFamilyIcon.setId(View.generateViewId());
        noFamilyIcon.setLayoutParams(noFamilyIconParams);
        noFamilyIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        contentLayout.addView(noFamilyIcon);
/* ============================= End No Family Icon ============================= */
/* ============================= Start Add Family Button ============================= */
        int btnWidth = (int) (displayMetrics.widthPixels * 0.5F);
        if (btnWidth > resources.getDimensionPixelSize(R.dimen.dip320)) {
            btnWidth = resources.getDimensionPixelSize(R.dimen.dip320);
        } else if (btnWidth < resources.getDimensionPixelSize(R.dimen.dip160)) {
            btnWidth = resources.getDimensionPixelSize(R.dimen.dip160);
        }
        int btnHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight);

        RelativeLayout.LayoutParams addItemParams = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        addItemParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addItemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addItemParams.topMargin = margin;
        addItemParams.bottomMargin = margin * 2;

        Button addItem = new Button(getActivity());
        addItem.setBackground(Global.getTouchBackground(getActivity(), displayMetrics));
        addItem.setLayoutParams(addItemParams);
        addItem.setTextColor(ContextCompat.getColor(getActivity(), R.color.ColorControlNormal));
        addItem.setTextSize(Utils.getTextSize(18F, isFillScreen));
        contentLayout.addView(addItem);
/* ============================= End Add Family Button ============================= */
/* ============================= Start No Family Title and Description ============================= */
        int txtTitleWidth = (int) (displayMetrics.widthPixels * 0.8F);
        if (txtTitleWidth > resources.getDimensionPixelSize(R.dimen.dip480)) {
            txtTitleWidth = resources.getDimensionPixelSize(R.dimen.dip480);
        } else if (txtTitleWidth < resources.getDimensionPixelSize(R.dimen.dip280)) {
            txtTitleWidth = resources.getDimensionPixelSize(R.dimen.dip280);
        }

        // Index 0 is the title: theme colour, 32sp, at most two lines with an ending ellipsis,
        // placed below the icon. Index 1 is the description: 24sp, placed below the title. The
        // title's generated id must be set in the first pass, because the second pass refers to
        // it.
        TextView noFamilyTitle[] = new TextView[2];
        for (int i = 0; i < noFamilyTitle.length; i++) {
            RelativeLayout.LayoutParams familyTitleParams = new RelativeLayout.LayoutParams(txtTitleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            familyTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (i == 0) {
                familyTitleParams.addRule(RelativeLayout.BELOW, noFamilyIcon.getId());
            } else {
                familyTitleParams.addRule(RelativeLayout.BELOW, noFamilyTitle[i - 1].getId());
                familyTitleParams.topMargin = margin;
            }
            familyTitleParams.addRule(RelativeLayout.ABOVE, addItem.getId());
            noFamilyTitle[i] = new TextView(getActivity());
            noFamilyTitle[i].setId(View.generateViewId());
            noFamilyTitle[i].setLayoutParams(familyTitleParams);
            noFamilyTitle[i].setGravity(Gravity.CENTER);
            if (i == 0) {
                noFamilyTitle[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.ThemeColor));
            } else {
                noFamilyTitle[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.TextColor));
            }
            if (i == 0) {
                noFamilyTitle[i].setTextSize(32F);
                noFamilyTitle[i].setMaxLines(2);
                noFamilyTitle[i].setEllipsize(TextUtils.TruncateAt.END);
            } else {
                noFamilyTitle[i].setTextSize(24F);
            }
            contentLayout.addView(noFamilyTitle[i]);
        }
/* ============================= End No Family Title and Description ============================= */
/* ============================= Start No Internet ============================= */
        RelativeLayout.LayoutParams noInternetIconParams = new RelativeLayout.LayoutParams(txtTitleWidth, (int) (displayMetrics.heightPixels * 0.3F));
        noInternetIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        noInternetIconParams.addRule(RelativeLayout.BELOW, noFamilyTitle[1].getId());
        noInternetIconParams.addRule(RelativeLayout.ABOVE, addItem.getId());
        noInternetIconParams.topMargin = margin;

        ImageView noInternetIcon = new ImageView(getActivity());
        noInternetIcon.setId(View.generateViewId());
        noInternetIcon.setLayoutParams(noInternetIconParams);
        noInternetIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        contentLayout.addView(noInternetIcon);
/* ============================= End No Internet ============================= */
/* ============================= Start Family Items ============================= */
        RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The list fills everything below the toggle, the same area the empty-state views use.
        // Those views start hidden further down.
        recyclerParams.addRule(RelativeLayout.BELOW, roleToggle.getId());
        recyclerParams.topMargin = margin;

        // Inflated with attachToRoot false, so the container only supplies layout context; the
        // list is then added to contentLayout by hand.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(
                R.layout.view_recycler_vertical_scrollbar,
                container,
                false
        );
        recyclerView.setLayoutParams(recyclerParams);
        contentLayout.addView(recyclerView);

        RecyclerAdapterFamily familyAdapter = new RecyclerAdapterFamily(getActivity());
        // Items use the clamped toggle width read back from its layout params, so list rows line
        // up with the toggle.
        familyAdapter.setItemWidth(roleToggle.getLayoutParams().width);
        familyAdapter.setHeaderDisplayCount(1);

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(familyAdapter);
/* ============================= End Family Items ============================= */
        StorageInteractor storageInteractor = StorageInteractor.getInstance();
        // The updater receives every view whose state it may change, plus the adapter, storage and
        // the toggle buttons.
        FamilyEmptyStateUpdater familyEmptyStateUpdater = new FamilyEmptyStateUpdater(
                this,
                familyAdapter,
                fab,
                recyclerView,
                noInternetIcon,
                noFamilyIcon,
                noFamilyTitle,
                addItem,
                storageInteractor,
                swipeRefresh,
                roleToggleButton,
                resources);

        // Swipe gestures on list rows go to FamilySwipeRemoveCallback, which gets the same
        // empty-state updater so the screen can be updated after a removal.
        ItemTouchHelper.Callback callback = new FamilySwipeRemoveCallback(this, familyAdapter, storageInteractor, roleToggleButton, resources, familyEmptyStateUpdater);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);

        // All empty-state views start GONE; the updater or the refresh later decides which of them
        // to show.
        noFamilyIcon.setVisibility(View.GONE);
        noInternetIcon.setVisibility(View.GONE);
        noFamilyTitle[0].setVisibility(View.GONE);
        noFamilyTitle[1].setVisibility(View.GONE);
        addItem.setVisibility(View.GONE);

        if (toolbar != null) {
            ViewCompat.setTransitionName(toolbar, "toolbar");
        }
        roleToggleButton[0].setText(resources.getString(R.string.family_family));
        roleToggleButton[1].setText(resources.getString(R.string.family_caregiver));
        if (fab != null) {
            fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_add_white));
        }
        noFamilyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.menu_family));
        noInternetIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.network));

        // When isGuideFamily is true, the empty-state update runs at once. Otherwise the bottom
        // navigation is hidden and FamilyTabGuideLayoutListener waits for the toggle's layout
        // pass, holding the updater to run later.
        if (storageInteractor.isGuideFamily()) {
            familyEmptyStateUpdater.run();
        } else {
            ViewGroup coordinatorLayout = (ViewGroup) getActivity().findViewById(R.id.coordinator_layout);
            Main.hideBottomNavigation();
            roleToggle.getViewTreeObserver().addOnGlobalLayoutListener(new FamilyTabGuideLayoutListener(this, roleToggle, coordinatorLayout, familyEmptyStateUpdater));
        }

        AddFamilyClickListener addFamilyClickListener = new AddFamilyClickListener(this, resources, noInternetIcon, familyEmptyStateUpdater, toolbar, roleToggleButton);
        // The same listener instance serves both the floating action button and the add button.
        fab.setOnClickListener(addFamilyClickListener);

        refreshListener = new FamilyRefreshListener(this, swipeRefresh, storageInteractor, recyclerView, familyAdapter, roleToggleButton, familyEmptyStateUpdater);
        // The first refresh is run directly before the listener is attached, so loading starts
        // without a pull gesture.
        refreshListener.onRefresh();
        swipeRefresh.setOnRefreshListener(refreshListener);
        // The listener is attached before the check, so selecting the button at Global.familyIndex
        // fires it. familyIndex must be 0 or 1, the only child indices of the toggle.
        roleToggle.setOnCheckedChangeListener(new RoleCheckedListener(this, recyclerView, roleToggleButton, familyAdapter, familyEmptyStateUpdater));
        roleToggle.check(roleToggle.getChildAt(Global.familyIndex).getId());
        addItem.setOnClickListener(addFamilyClickListener);
        // The adapter's Handler is created on the thread running onCreateView, so
        // InvitationResultHandler runs on that thread's looper.
        familyAdapter.setHandler(new Handler(new InvitationResultHandler(this, roleToggleButton, storageInteractor, toolbar)));
        FamilyItemClickListener familyItemClickListener = new FamilyItemClickListener(this, familyAdapter, storageInteractor, roleToggleButton, toolbar);
        familyAdapter.setOnItemClickListener(familyItemClickListener);

        return swipeRefresh;
    }

    @Override
    public void onDestroyView() {
        // Stops any refresh spinner and pending animation on the root before the view is torn
        // down.
        Main.floatingActionButtonGone(getActivity());
        View view = getView();
        if (view != null && view instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) view).setRefreshing(false);
            view.clearAnimation();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The activity toolbar is hidden and its navigation icon cleared while this tab is shown.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        toolbar.setVisibility(View.GONE);
        if (roleToggle != null) {
            // Restores the selection from Global.familyIndex. RadioGroup.check returns early for
            // the id that is already checked, so the listener fires only when the index has
            // changed.
            roleToggle.check(roleToggle.getChildAt(Global.familyIndex).getId());
        }
        Global.shouldBackForGoHomePage = true;
    }
}
