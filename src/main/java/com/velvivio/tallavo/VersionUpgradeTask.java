/*
 * Holds the context and handler for one version upgrade; when run on its thread, it starts a fresh
 * UpgradeStep chain at step one.
 */
package com.velvivio.tallavo;

import android.content.Context;
import android.os.Handler;

public class VersionUpgradeTask implements Runnable {

    public final Context context;
    public final Handler handler;

    public VersionUpgradeTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        new UpgradeStep(this).run();
    }
}
