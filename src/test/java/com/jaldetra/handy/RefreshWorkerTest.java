/*
 * Robolectric tests of RefreshWorker. App start queues a periodic refresh, and now queues one to
 * run at once. A run saves the server's new figures and repaints RankWidget, signs out on an
 * unknown token, or retries when the server can't be reached. Host.work waits for each run of the
 * unique work NOW.
 */
package com.jaldetra.handy;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import widgetapp.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshWorkerTest {
    private static final String NOW = "jaldetra-widget-now";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));

    @Test
    public void appSchedulesThePeriodicRefreshAndNowRunsTheWorker() throws Exception {
        // TestHandyApp's start has already enqueued the periodic work; no server or session is set
        // up here, yet the immediate run succeeds.
        WorkInfo periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork("jaldetra-widget").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, periodic.getState());

        RefreshWorker.now(context);
        assertEquals(WorkInfo.State.SUCCEEDED, Host.work(context, NOW).getState());
    }

    @Test
    public void refreshSavesTheServersNewFiguresAndRepaintsTheWidget() throws Exception {
        ApiStandIn api = ApiStandIn.start();
        JSONObject reply = WidgetUpdater.login("ana", "crystal-7");
        Session.save(context, reply.getString("token"), reply);
        View widget = host.getViewFor(host.createWidget(RankWidget.class, R.layout.widget));
        // Waits out a run the steps above queued, so the run started below is the newest one.
        Host.work(context, NOW);

        // 20 puzzles raise solved from Ana's 132 to 152 and add 25 × 20 = 500 points, exactly what
        // passing level 5 takes, so she reaches level 6.
        api.solve("ana", 20);
        RefreshWorker.now(context);
        assertEquals(WorkInfo.State.SUCCEEDED, Host.work(context, NOW).getState());
        assertEquals(152, Session.prefs(context).getInt(Session.SOLVED, 0));
        assertEquals("Level 6", ((TextView) widget.findViewById(R.id.widget_level)).getText().toString());
    }

    @Test
    public void unknownTokenSignsOutAndOtherFailuresRetry() throws Exception {
        ApiStandIn api = ApiStandIn.start();
        // forgotten was never issued, so the server answers 401; the run still succeeds, clears
        // the session and paints the signed-out widget.
        Session.save(context, "forgotten", new JSONObject());
        View widget = host.getViewFor(host.createWidget(RankWidget.class, R.layout.widget));
        assertEquals(WorkInfo.State.SUCCEEDED, Host.work(context, NOW).getState());
        assertFalse(Session.signedIn(context));
        assertEquals("Handy", ((TextView) widget.findViewById(R.id.widget_level)).getText().toString());

        Session.save(context, "kept", new JSONObject());
        // A stopped server is a connection failure instead: the run is retried once and the token
        // is left in place.
        api.stop();
        RefreshWorker.now(context);
        WorkInfo retried = Host.work(context, NOW);
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());
        assertEquals("kept", Session.prefs(context).getString(Session.TOKEN, ""));
    }
}
