/*
 * Bottom navigation handler for Main. The toolbar's tagNavCurrent tag remembers the selected item
 * id, so reselecting the current item returns early. Otherwise the tag is updated and the matching
 * fragment replaces coordinator_layout's content. Each transaction is executed at once before the
 * toolbar title is set, and the family tab also hides the toolbar.
 */
package app.drawer;

import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.fragment.FragHome;
import com.velvivio.tallavo.view.fragment.FragmentFamily;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;
import com.velvivio.tallavo.view.fragment.FragmentVitals;

import java.util.Objects;

public class MainNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {
	public final Main main;
	public MainNavigationListener(Main mainArg) {
		main = mainArg;
	}
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		// The tag is null before the first selection, so the first tap always proceeds.
		final Object obj = toolbar.getTag(R.id.tagNavCurrent);
		if (obj != null && (((Integer)obj).intValue() == menuItem.getItemId())) {
			// Returning true keeps the item shown as selected without recreating its fragment.
			return true;
		}

		// The id is stored before the switch, so an id with no matching case still becomes the
		// current one.
		toolbar.setTag(R.id.tagNavCurrent, menuItem.getItemId());
		switch (menuItem.getItemId()) {
		case R.id.drawer_home :
			// commitAllowingStateLoss lets the swap run even after the activity's state was saved,
			// but the change is not kept if that state is later restored.
			main.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.coordinator_layout, new FragHome(), "FragHome")
					.commitAllowingStateLoss();
			// executePendingTransactions performs the replace now rather than on a later loop
			// pass, so the new fragment is in place before the title is set.
			main.getSupportFragmentManager()
					.executePendingTransactions();
			{
				// requireNonNull fails fast if no support action bar has been set.
				ActionBar ab = main.getSupportActionBar();
				Objects.requireNonNull(ab);
				// The home tab gets an empty custom title.
				Global.setCustomToolbarTitle(ab, "", toolbar);
			}
			break;
		case R.id.drawer_schedule :
			main.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.coordinator_layout, new FragmentSchedule(), "Schedule")
					.commitAllowingStateLoss();
			main.getSupportFragmentManager()
					.executePendingTransactions();
			{
				ActionBar ab = main.getSupportActionBar();
				Objects.requireNonNull(ab);
				// The schedule tab is the only one here titled from a string resource.
				Global.setCustomToolbarTitle(ab, main.getString(R.string.drawer_schedule), toolbar);
			}
			break;
		case R.id.drawer_family :
			main.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.coordinator_layout, new FragmentFamily(), "Family")
					.commitAllowingStateLoss();
			main.getSupportFragmentManager()
					.executePendingTransactions();
			{
				ActionBar ab = main.getSupportActionBar();
				Objects.requireNonNull(ab);
				Global.setCustomToolbarTitle(ab, "", toolbar);
			}
			// Only the family tab changes toolbar visibility in this listener.
			toolbar.setVisibility(View.GONE);
			break;
		case R.id.drawer_bp :
			main.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.coordinator_layout, new FragmentVitals(), "Vitas")
					.commitAllowingStateLoss();
			// The vitals tab leaves the toolbar title as it was.
			main.getSupportFragmentManager()
					.executePendingTransactions();
			break;
		}

		// Returning true accepts the selection so the item is highlighted.
		return true;
	}
}
