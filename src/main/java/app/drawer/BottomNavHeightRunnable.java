/*
 * Records the bottom navigation bar's measured height into a shared global, then schedules Main's
 * launch-intent handling half a second later through MainDelayedTask.
 */
package app.drawer;

import android.os.Handler;
import android.os.Looper;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.Main;

public final class BottomNavHeightRunnable implements Runnable {
    public final Main main;

    public BottomNavHeightRunnable(Main mainArg) {
        main = mainArg;
    }

    @Override
    public final void run() {
        // Get BottomNavigationView height
        Global.bottomNavigationViewHeight = Main.bottomNavigationView.getMeasuredHeight();
        // Posting to the main looper runs MainDelayedTask on the UI thread, whatever thread calls
        // run(), and the 500 ms delay defers handleLaunchIntent.
        new Handler(Looper.getMainLooper()).postDelayed(
                new MainDelayedTask(main),
                500L);
    }
}
