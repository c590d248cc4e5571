/*
 * Drives the notification code through each way the host reaches it. Boot and package-replaced
 * broadcasts must leave the job with Notifier.JOB_ID pending. The alarm tick reads a feed written
 * to notify-cache.json. The job service fetches the feed from a local GameServer and writes that
 * cache. Opening the game activity clears only its own channel from the tray. NotifierTest
 * supplies the shared application, clock, feed builders and log, and Phone.until polls a condition
 * until it holds or the timeout in milliseconds runs out.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.GameServer;
import stubs.Phone;

/** The host's entries into the notifications: the receiver, the job and the game's opening. */
@RunWith(RobolectricTestRunner.class)
public class NotifyEntriesTest {

    @Test
    public void bootAndAnUpdateRearmTheJobAndTheAlarmTicks() throws Exception {
        JobScheduler jobs = (JobScheduler) NotifierTest.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Each action starts with no scheduled jobs, so a pending job found afterwards can
            // only come from that action's broadcast.
            jobs.cancelAll();
            NotifierTest.app().sendBroadcast(new Intent(action));
            assertTrue(action, Phone.until(() -> jobs.getPendingJob(Notifier.JOB_ID) != null, 20_000));
        }
        // The tick below runs only after the alarm threads of that name have ended, so their work
        // cannot mix with its log line.
        StartTest.join("Imperion2-notify-alarm");

        // The alarm's tick evaluates the cached feed: with the game in front, its event waits.
        NotifierTest.clockAt(13 * 60);
        long now = System.currentTimeMillis();
        // The event began a minute ago and ends three hours from now, so it is current at the tick
        // and only the foreground flag can hold it back.
        StartTest.write(new File(NotifierTest.app().getFilesDir(), "notify-cache.json"),
                NotifierTest.feed(NotifierTest.event(5, now - 60_000, now + 3 * NotifyPlan.HOUR)).toString());
        // Notifier.foreground is static state shared across the app; the expected log line shows
        // the tick leaving the event out while it is set.
        Notifier.foreground = true;
        NotifierTest.app().sendBroadcast(new Intent(Notifier.ACTION_TICK).setClass(NotifierTest.app(), NotifyReceiver.class));
        assertTrue(Phone.until(() -> NotifierTest.notifyLog().contains(" left out e5: the game is on the screen\n"), 20_000));
    }

    @Test
    public void theJobRefreshesTheFeedAndFinishes() throws Exception {
        GameServer server = NotifierTest.serve(NotifierTest.feed());
        try {
            ServiceController<NotifyJob> job = Robolectric.buildService(NotifyJob.class).create();
            // The job is started with null parameters; the test needs only that it reports itself
            // finished and leaves the cache file behind.
            job.get().onStartJob(null);
            assertTrue(Phone.until(() -> shadowOf(job.get()).getIsJobFinished(), 20_000));
            assertTrue(new File(NotifierTest.app().getFilesDir(), "notify-cache.json").isFile());
        } finally {
            // Stopping in finally frees the server's port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void openingTheGameClearsItsNewsFromTheTray() throws Exception {
        Context app = NotifierTest.app();
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification on the app's channel and one on another; channel.length() gives each a
        // distinct notification id.
        for (String channel : new String[] {Notifier.CHANNEL, "background"}) {
            tray.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            tray.notify(channel.length(), new Notification.Builder(app, channel).setSmallIcon(android.R.drawable.star_on).build());
        }
        // With updates set to off, the activity opens without reaching any server.
        StartTest.write(new File(Phone.root(), "userdata/update-url.txt"), "off\n");
        Robolectric.buildActivity(GameActivity.class).setup();
        // Only the notification on the other channel may remain.
        assertTrue(Phone.until(() -> tray.getActiveNotifications().length == 1, 20_000));
        assertArrayEquals(new String[] {"background"},
                Arrays.stream(tray.getActiveNotifications()).map(StatusBarNotification::getNotification).map(Notification::getChannelId).toArray());
    }
}
