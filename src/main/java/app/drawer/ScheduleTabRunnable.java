/*
 * Shared stateless runnable that selects the schedule tab on Main's static bottom navigation view,
 * which also fires its item-selected listener.
 */
package app.drawer;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Main;

final public class ScheduleTabRunnable implements Runnable {
	public static final ScheduleTabRunnable instance = new ScheduleTabRunnable();
	@Override
	public final void run() {
		Main.bottomNavigationView.setSelectedItemId(R.id.drawer_schedule);
	}
}
