// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.widget;

import android.app.ProgressDialog;
import android.content.Context;

/** One shared, non-cancelable spinner dialog. */
@SuppressWarnings("deprecation")
public class CustomProgressDialog extends ProgressDialog {

    private static CustomProgressDialog sInstance;

    private CustomProgressDialog(Context context) {
        super(context);
    }

    /** Shows the shared dialog with message, replacing one already shown. */
    public static synchronized CustomProgressDialog showInstance(Context context, String message) {
        clearInstance();
        sInstance = new CustomProgressDialog(context);
        sInstance.setMessage(message);
        sInstance.setIndeterminate(true);
        sInstance.setCancelable(false);
        sInstance.show();
        return sInstance;
    }

    /** Dismisses the shared dialog, if any; may be called from any thread. */
    public static synchronized void clearInstance() {
        if (sInstance != null) {
            sInstance.dismiss();
            sInstance = null;
        }
    }
}
