package com.dorsalix.dorsalix;

import android.os.SystemClock;

import com.koushikdutta.async.AsyncServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The tests' clock, except on Ion's event loop, which keeps real time as it does on a device.
 * The loop schedules its timers (request timeouts among them) with elapsedRealtime() but sleeps
 * for them in real time; on the tests' clock, which starts afresh in each test and moves 100 ms a
 * step while a test waits, it slept for spans worked out from another test's clock values, and
 * timed requests out after a fraction of a real second.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeForIon extends ShadowPausedSystemClock {

    @Implementation
    protected static long elapsedRealtime() {
        if (AsyncServer.getCurrentThreadServer() != null) {
            return System.nanoTime() / 1000000;
        }
        return ShadowPausedSystemClock.elapsedRealtime();
    }
}
