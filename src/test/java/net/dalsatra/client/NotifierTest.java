/*
 * Tests the notification feed. serve() puts a feed at public/notify-en.json and points
 * userdata/notify-url.txt at it. Helpers set the default time zone so that now falls on a chosen
 * minute of the day, and store the last-open time and seed in the "notify" preferences. Tests call
 * Notifier.refresh, tick and rearm directly, setting the static Notifier.foreground flag. They
 * check the tray, notify.log, the cache, the job and the alarm.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private GameServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Makes the device zone one in which it is now this minute of the day. */
    static TimeZone clockAt(int minuteOfDay) {
        // The minutes since midnight UTC right now, from 0 to 1439.
        int utc = (int) (System.currentTimeMillis() / 60_000 % 1440);
        // The offset is brought into -720..719. Example: at 23:00 UTC (1380) with 13:00 wanted
        // (780), 780 - 1380 + 720 = 120, floorMod gives 120, and minus 720 gives -600.
        int offset = Math.floorMod(minuteOfDay - utc + 720, 1440) - 720;
        // Builds "GMT-10:00" from -600: the sign, then the hours and minutes of the absolute
        // value.
        TimeZone zone = TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
        // Sets the JVM default, so code reading the default zone sees the chosen time. The zone is
        // also returned for callers that need the day number.
        TimeZone.setDefault(zone);
        return zone;
    }

    /** An English feed with the events, one pool line and both Battle Pass lines. */
    static JSONObject feed(JSONObject... events) throws Exception {
        // Version 1 is the only version the app accepts, as the first test shows. "until %s" is a
        // format with one placeholder for the end time.
        return new JSONObject().put("version", 1).put("lang", "en").put("channel", "Game news").put("until", "until %s")
                .put("events", new JSONArray(events))
                .put("pool", new JSONArray().put(new JSONObject().put("id", "p1").put("body", "The market has new wares.")))
                .put("bp_today", new JSONObject().put("title", "Battle Pass").put("body", "Today's missions are waiting."))
                .put("bp_claim", new JSONObject().put("title", "Battle Pass").put("body", "You have rewards to claim."));
    }

    static JSONObject event(long id, long startMillis, long endMillis) throws Exception {
        // start and end are in seconds, so the milliseconds are divided by 1000 and truncated.
        return new JSONObject().put("id", id).put("kind", "boss").put("start", startMillis / 1000).put("end", endMillis / 1000)
                .put("title", "The Ember Drake wakes").put("body", "Gather at the northern gate.");
    }

    /** Serves the feed (none when null) from a server that the app's notify-url.txt points at. */
    static GameServer serve(JSONObject feed) throws Exception {
        Release release = new Release();
        // Release's own notify-en.json is deleted first. A null feed then leaves the path empty,
        // and the fetch gets HTTP 404.
        release.file("public/notify-en.json").delete();
        if (feed != null) {
            StartTest.write(release.file("public/notify-en.json"), feed.toString());
        }
        GameServer server = new GameServer(release.folder, 0);
        // The URL is written with a line end, like the other files under userdata.
        StartTest.write(new File(Phone.root(), "userdata/notify-url.txt"), server.url() + "\n");
        return server;
    }

    static String notifyLog() {
        try {
            // A missing notify.log reads as empty, so contains() checks simply fail rather than
            // throw.
            return StartTest.read(new File(Phone.root(), "notify.log"));
        } catch (Exception none) {
            return "";
        }
    }

    private static List<Notification> shown() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static JobScheduler jobs() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The player last had the game open this long ago. */
    private static void lastOpen(long ago) {
        // Stored as epoch milliseconds, now minus ago. commit() writes synchronously, so Notifier
        // reads the value at once.
        app().getSharedPreferences("notify", Context.MODE_PRIVATE).edit().putLong("lastOpen", System.currentTimeMillis() - ago).commit();
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** It is 13:00 and the game was left two hours ago; returns now. */
    private static long middayTwoHoursAway() {
        clockAt(13 * 60);
        // With foreground false, the game counts as not on screen, so items may be shown.
        Notifier.foreground = false;
        lastOpen(2 * NotifyPlan.HOUR);
        return System.currentTimeMillis();
    }

    /**
     * It is 18:40, the game was left 21 hours ago, and the seed puts today's pool line between
     * 15:50 and 18:39.
     */
    private static void eveningAfterADayAway() {
        TimeZone zone = clockAt(18 * 60 + 40);
        Notifier.foreground = false;
        lastOpen(21 * NotifyPlan.HOUR);
        long day = NotifyPlan.dayNumber(System.currentTimeMillis(), zone);
        long seed = 1;
        // The pool line's minute is 600 plus the hash modulo 660. The loop raises the seed until
        // that minute lies in 950..1119 (15:50 to 18:39), so the line is already due at 18:40.
        for (long minute; (minute = 600 + NotifyPlan.hash(seed, day, 1) % 660) < 950 || minute > 1119; ) {
            seed++;
        }
        // The seed found is stored under "seed", so Notifier computes the same minute.
        app().getSharedPreferences("notify", Context.MODE_PRIVATE).edit().putLong("seed", seed).commit();
    }

    @Test
    public void theGameFetchesTheFeedKeepsItAndSchedulesTheJob() throws Exception {
        server = serve(feed());
        File cache = new File(app().getFilesDir(), "notify-cache.json");
        StartTest.write(new File(Phone.root(), "userdata/update-url.txt"), "off\n");
        Robolectric.buildActivity(GameActivity.class).setup();
        // Setting up the activity must both fetch the feed into the cache and schedule the job
        // with JOB_ID. The test waits up to 20 seconds for both.
        assertTrue(Phone.until(() -> jobs().getPendingJob(Notifier.JOB_ID) != null && cache.isFile(), 20_000));
        assertTrue(Phone.until(() -> notifyLog().contains(" fetch en: 0 events, 1 lines\n"), 20_000));
        String kept = StartTest.read(cache);
        // The cache holds the feed's JSON text exactly as it was served.
        assertEquals(feed().toString(), kept);

        // Another version, or no feed at all, leaves the cache as it was.
        server.stop();
        server = serve(feed().put("version", 2));
        Notifier.refresh(app());
        // The log is read right after refresh returns, so refresh has finished its fetch by then.
        // A version 2 feed is refused.
        assertTrue(notifyLog().contains(" fetch en failed: java.lang.Exception: not version 1\n"));
        server.stop();
        server = serve(null);
        Notifier.refresh(app());
        assertTrue(notifyLog().contains(" fetch en: HTTP 404\n"));
        // After a refused version and a 404, the cache still holds the first feed.
        assertEquals(kept, StartTest.read(cache));
    }

    @Test
    public void anEventStartingNowIsShownOnceAndNotWhileTheGameIsInFront() throws Exception {
        long now = middayTwoHoursAway();
        // The event began a minute ago and ends in three hours, so it is running now.
        server = serve(feed(event(1, now - 60_000, now + 3 * NotifyPlan.HOUR)));
        Notifier.refresh(app());
        assertEquals(1, shown().size());
        assertEquals(Notifier.CHANNEL, shown().get(0).getChannelId());
        // The body is followed by the separator and the feed's "until %s" filled with the end
        // time.
        assertTrue(text(shown().get(0)).startsWith("Gather at the northern gate.  ·  until "));
        // Showing the event also schedules an alarm.
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        Notifier.tick(app());
        // A second tick does not show the same event again.
        assertEquals(1, shown().size());

        Notifier.foreground = true;
        server.stop();
        server = serve(feed(event(2, now - 60_000, now + 3 * NotifyPlan.HOUR)));
        Notifier.refresh(app());
        assertEquals(1, shown().size());
        // With the game in front, event 2 is left out and logged under its id with an "e" prefix.
        assertTrue(notifyLog().contains(" left out e2: the game is on the screen\n"));
    }

    @Test
    public void theClaimAndTodaysMissionTakeTheDaysTwoPlaces() throws Exception {
        eveningAfterADayAway();
        long now = System.currentTimeMillis() / 1000;
        // A Battle Pass state line is planted, with its times in seconds like the feed's, so both
        // Battle Pass lines apply today.
        StartTest.write(new File(Phone.root(), "userdata/bp-state.txt"), now + " 3 0 " + (now + 86_400) + "\n");
        server = serve(feed());
        Notifier.refresh(app());
        assertEquals(2, shown().size());
        // The tray gives its notifications back in no set order.
        assertEquals(Set.of("You have rewards to claim.", "Today's missions are waiting."), Set.of(text(shown().get(0)), text(shown().get(1))));
        // Two notifications are the day's limit; a further candidate is left out and logged.
        assertTrue(notifyLog().contains(": two a day already\n"));
    }

    @Test
    public void aPoolLineFillsAQuietDay() throws Exception {
        eveningAfterADayAway();
        server = serve(feed());
        Notifier.refresh(app());
        assertEquals(1, shown().size());
        assertEquals("The market has new wares.", text(shown().get(0)));
        // The id of the pool line shown is recorded under "poolSeen".
        assertEquals("p1", app().getSharedPreferences("notify", Context.MODE_PRIVATE).getString("poolSeen", ""));
    }

    @Test
    public void theKillSwitchStopsTheJobAndTheAlarm() throws Exception {
        long now = middayTwoHoursAway();
        server = serve(feed(event(1, now + 2 * NotifyPlan.HOUR, now + 5 * NotifyPlan.HOUR)));
        Notifier.refresh(app());
        // rearm arms the job and an alarm for the event that starts in two hours.
        Notifier.rearm(app());
        assertNotNull(jobs().getPendingJob(Notifier.JOB_ID));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // Writing notify.off makes the next rearm cancel both the job and the alarm, and nothing
        // has been shown.
        StartTest.write(new File(Phone.root(), "userdata/notify.off"), "");
        Notifier.rearm(app());
        assertNull(jobs().getPendingJob(Notifier.JOB_ID));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertTrue(shown().isEmpty());
    }
}
