/*
 * Waits in tests for background work by pumping the main looper between polls; work applies this
 * to a named unique WorkManager job.
 */
package com.jaldetra.handy;

import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Lets the work the app hands to other threads land, as a device's main loop would. */
final class Host {
    private Host() {}

    /** Runs the main looper until done holds, for at most five seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // At most 100 rounds of 50 ms, about five seconds; on timeout it returns quietly and the
        // caller's later assertions fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The newest run of a unique work, once WorkManager's threads have finished or retried it. */
    static WorkInfo work(Context context, String name) throws Exception {
        WorkInfo[] last = new WorkInfo[1];
        until(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
                // The last entry is the newest run; an empty list throws here and fails through
                // the catch below.
                last[0] = infos.get(infos.size() - 1);
                WorkInfo.State state = last[0].getState();
                // ENQUEUED after a counted attempt means the worker ran and asked to retry.
                return state.isFinished() || state == WorkInfo.State.ENQUEUED && last[0].getRunAttemptCount() > 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return last[0];
    }
}
