/*
 * Runs the widget data refresh as background work through WorkManager, either every 30 minutes or
 * once on demand, and both kinds need a connected network. Each run calls WidgetUpdater.fetch and
 * asks for a retry whenever fetch reports failure.
 */
package com.jaldetra.handy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class RefreshWorker extends Worker {
    private static final String PERIODIC = "jaldetra-widget";
    private static final String ONCE = "jaldetra-widget-now";

    public RefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * fetch returns false for network, status or parsing failures, so Result.retry lets
     * WorkManager back off and run again; signed-out and unauthorized outcomes return true and end
     * the run.
     */
    @NonNull @Override public Result doWork() {
        boolean refreshed = WidgetUpdater.fetch(getApplicationContext());
        return refreshed ? Result.success() : Result.retry();
    }

    static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(RefreshWorker.class, 30, TimeUnit.MINUTES)
                .setConstraints(network())
                .build();
        // KEEP leaves an already enqueued periodic job untouched, so repeated schedule calls
        // neither duplicate it nor reset its 30-minute timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    static void now(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RefreshWorker.class)
                .setConstraints(network())
                .build();
        // REPLACE cancels any pending one-off refresh under the same name, so quick successive
        // calls collapse into the latest request.
        WorkManager.getInstance(context).enqueueUniqueWork(
                ONCE, ExistingWorkPolicy.REPLACE, request);
    }

    private static Constraints network() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }
}
