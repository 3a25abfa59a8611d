// Stand-in for the Play-services measurement logger class zzfl, which no served version of the
// library has. Only the members this project calls exist; the messages go to android.util.Log.
package com.google.android.gms.measurement.internal;

import android.util.Log;

/** A logger: zzat() gives the channels, zzb() info, zze() error and zzk() debug. */
public class zzfl {
    private static final String TAG = "Measurement";

    private final Channels channels = new Channels();

    public Channels zzat() {
        return channels;
    }

    public static class Channels {
        private final Channel info = new Channel(Log.INFO);
        private final Channel error = new Channel(Log.ERROR);
        private final Channel debug = new Channel(Log.DEBUG);

        public Channel zzb() {
            return info;
        }

        public Channel zze() {
            return error;
        }

        public Channel zzk() {
            return debug;
        }
    }

    /** Writes each message at one log priority. */
    public static class Channel {
        private final int priority;

        Channel(int priority) {
            this.priority = priority;
        }

        public void zza(String message) {
            Log.println(priority, TAG, message);
        }
    }
}
