package com.jaldetra.handy;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RefreshWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appSchedulesThePeriodicRefreshAndNowRunsTheWorker() throws Exception {
        assertEquals(WorkInfo.State.ENQUEUED, last("jaldetra-widget").getState());

        RefreshWorker.now(context);
        assertEquals(WorkInfo.State.SUCCEEDED, settle("jaldetra-widget-now"));
    }

    private WorkInfo last(String name) throws Exception {
        ShadowLooper.idleMainLooper();
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
        return infos.get(infos.size() - 1);
    }

    /** Waits up to five seconds for WorkManager's own threads to finish the unique work. */
    private WorkInfo.State settle(String name) throws Exception {
        WorkInfo.State state = last(name).getState();
        for (int i = 0; i < 50 && !state.isFinished(); i++) {
            Thread.sleep(100);
            state = last(name).getState();
        }
        return state;
    }
}
