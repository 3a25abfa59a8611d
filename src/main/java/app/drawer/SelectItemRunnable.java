package app.drawer;

import com.velvivio.tallavo.view.Main;

/**
 * Runnable that selects a given menu item id on Main's static bottom navigation view when run.
 */
public final class SelectItemRunnable implements Runnable {
	public final int itemId;
	public SelectItemRunnable(final int itemIdArg) {
		itemId = itemIdArg;
	}
	@Override
	public final void run() {
		// Selecting through the view fires the navigation listener, just as a tap would.
		Main.bottomNavigationView.setSelectedItemId(itemId);
	}
}
