/*
 * Singleton measure callback that stores the reported status bar height in DataHold and drops the
 * toolbar height it also receives.
 */
package app.drawer;

import com.flyingwing.android.util.DisplayUtils;
import com.velvivio.tallavo.model.memory.DataHold;

final public class StatusBarHeightCallback implements DisplayUtils.MeasureCallback {

	public static final StatusBarHeightCallback instance = new StatusBarHeightCallback();
	@Override
	public final void completed(int statusBarHeight, int toolbarHeight) {
		DataHold.getInstance().setStatusBarHeight(statusBarHeight);
	}
}
