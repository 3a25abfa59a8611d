// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs a ConnectListener's request and hands its Message to the listener's response, on the threads a ConnectSetting chooses. */
public final class ConnectManager {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ConnectManager() {
    }

    /**
     * Where a connection runs. isSync: request and response run on the calling thread; else the
     * request runs on a worker thread. isSyncEnd: the response is delivered on the main thread;
     * else on the thread that made the request.
     */
    public static class ConnectSetting {
        private final boolean isSync;
        private final boolean isSyncEnd;

        public ConnectSetting(boolean isSync, boolean isSyncEnd) {
            this.isSync = isSync;
            this.isSyncEnd = isSyncEnd;
        }
    }

    /** Request on a worker thread, response on the same worker thread. */
    public static class ConnectSettingAsync extends ConnectSetting {
        public ConnectSettingAsync() {
            super(false, false);
        }
    }

    /** Request on a worker thread, response on the main thread. */
    public static class ConnectSettingSyncEnd extends ConnectSetting {
        public ConnectSettingSyncEnd() {
            super(false, true);
        }
    }

    /** One connection: onConnectionRequest does the network work and returns its result for onConnectionResponse. */
    public abstract static class ConnectListener {
        private int connectionType;

        public abstract Message onConnectionRequest();

        public abstract void onConnectionResponse(Message msg);

        /** Records the kind of connection this listener makes. */
        public void setConnectionType(int connectionType) {
            this.connectionType = connectionType;
        }
    }

    public static void connection(final ConnectSetting setting, final ConnectListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final Message msg = listener.onConnectionRequest();
                if (setting.isSyncEnd && Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnectionResponse(msg);
                        }
                    });
                } else {
                    listener.onConnectionResponse(msg);
                }
            }
        };
        if (setting.isSync) {
            task.run();
        } else {
            EXECUTOR.execute(task);
        }
    }
}
