package com.jaldetra.handy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * The home-screen widget. Updates paint immediately from cached session data;
 * the refresh worker fetches fresher numbers separately so painting never
 * waits on the network.
 */
public class RankWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager manager, int[] ids) {
        // Paints first from the cache so the widget is never left blank while the fetch runs.
        WidgetUpdater.paint(ctx);
        // Also ask for fresh numbers right away rather than waiting for the
        // periodic worker.
        RefreshWorker.now(ctx);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager manager,
                                          int id, Bundle newOptions) {
        // A resize only repaints and does not trigger a network refresh.
        WidgetUpdater.paint(ctx);
    }

    @Override
    public void onEnabled(Context ctx) {
        // Runs when the first widget is added. HandyApp also schedules on every process start.
        RefreshWorker.schedule(ctx);
        WidgetUpdater.paint(ctx);
    }
}
