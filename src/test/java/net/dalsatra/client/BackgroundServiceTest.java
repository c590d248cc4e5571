/*
 * Checks that pausing the game starts BackgroundService, and that the service then runs in the
 * foreground with a notification and a held wake lock. Resuming the game must release the lock and
 * stop the service.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void leavingTheGameKeepsItRunningUntilItsReturn() throws Exception {
        Client client = new Client();
        client.game.pause();
        // The intent sent by the pause is reused to build the service, so the service sees the
        // same component and extras.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), start.getComponent().getClassName());

        // The system starts the service in the foreground, with its notification and a wake lock.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("The game is running in the background – tap to return.", notification.extras.getString(Notification.EXTRA_TEXT));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Resuming has to reach the running service. The lock is released, and the service both
        // stops itself and leaves the foreground.
        client.game.resume();
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
