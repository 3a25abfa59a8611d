/*
 * Colors the delete-account title and pads the drawer menu with blank rows. It reads the view's
 * measured height, so it only gives a true answer after layout, since an unmeasured view reports
 * 0. Row count comes from the spare screen height, which is the screen height minus the measured
 * content plus the shared bottom navigation height in Global.
 */
package app.drawer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Main;

import java.util.Locale;

/**
 * Paints the delete-account entry red and pads the drawer menu with empty rows up to the
 * available screen height, putting the app version into the second-to-last row.
 */
public class DrawerMenuFiller implements Runnable {

    public final Main activity;
    public final View view;
    public final DisplayMetrics metrics;
    public final NavigationView navigationView;

    public DrawerMenuFiller(Main activity, View view, DisplayMetrics metrics,
                            NavigationView navigationView) {
        this.activity = activity;
        this.view = view;
        this.metrics = metrics;
        this.navigationView = navigationView;
    }

    @Override
    public void run() {
        int spareHeight = metrics.heightPixels - view.getMeasuredHeight()
                + Global.bottomNavigationViewHeight;

        // Paint the account-delete entry in red.
        Menu menu = navigationView.getMenu();
        MenuItem deleteItem = menu.findItem(R.id.drawer_delete_account);
        SpannableString spanString = new SpannableString(deleteItem.getTitle());

        // If the color lookup throws, no span is set and the title is put back unstyled.
        try {
            int color = ContextCompat.getColor(activity.getApplicationContext(), R.color.Red);
            spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        }
        catch (Exception e) {
        }

        deleteItem.setTitle(spanString);

        int menuSize = navigationView.getMenu().size();
        // Integer division rounds down, so 900 spare pixels with a 150-pixel row give 6.
        int maxRowCount = spareHeight / (activity.getResources()
                .getDimensionPixelSize(R.dimen.dip50));

        String strVersionName = "";
        int nVersionCode = -1;

        // If the package is not found, the name stays empty and the code stays -1.
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

            strVersionName = pInfo.versionName;
            nVersionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        // Add rows until the menu reaches the computed row count; the second-to-last one
        // carries the version text, the others stay empty.
        while (menuSize <= maxRowCount) {
            // Example: with 8 items and a row count of 10, the loop adds an empty row at 8, the
            // version row at 9 and an empty row at 10, ending with 11 items. A menu already longer
            // than the count gets nothing. One exactly at the count gets a single empty row and no
            // version.
            if (menuSize == (maxRowCount - 1)) {
                // Only the first five characters of the version name are shown, with the version
                // code in brackets after them.
                menu.add(String.format(
                        Locale.getDefault(),
                        "%s: %s (%d)",
                        activity.getResources().getString(R.string.drawer_version),
                        strVersionName.substring(0, 5),
                        nVersionCode
                ));
            } else {
                menu.add("");
            }

            menuSize++;
        }
    }
}
