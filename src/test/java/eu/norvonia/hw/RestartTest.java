/*
 * Runs under Robolectric to check two ways NorvoNiaService gets started. In one, a boot broadcast
 * schedules NorvoNiaJobService, whose work then starts the service. In the other, the service's
 * onDestroy is called.
 */
package eu.norvonia.hw;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import eu.norvonia.host.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    private static void assertServiceStarted() {
        // getNextStartedService takes the oldest start intent the shadow application recorded and
        // gives null if there is none, so a missing start fails here with a NullPointerException.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NorvoNiaService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootHasTheJobServiceStartTheService() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(NorvoNiaJobService.class.getName(),
                scheduler.getPendingJob(NorvoNiaJobService.JOB_ID).getService().getClassName());

        // onHandleWork is called directly, so the test does not depend on the scheduler actually
        // running the pending job.
        Robolectric.buildService(NorvoNiaJobService.class).create().get().onHandleWork(new Intent());
        assertServiceStarted();
    }

    @Test
    public void aDestroyedServiceIsStartedAgain() {
        ServiceHost.start(app()).onDestroy();
        idle();
        assertServiceStarted();
    }
}
