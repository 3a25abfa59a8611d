/*
 * Runnable that calls Main's handleLaunchIntent, posted with a delay by BottomNavHeightRunnable.
 */
package app.drawer;

import com.velvivio.tallavo.view.Main;

public class MainDelayedTask implements Runnable {
	public final Main main;

	public MainDelayedTask(Main mainArg) {
		main = mainArg;
	}

	@Override
	public void run() {
		main.handleLaunchIntent();
	}
}
