package net.dalsatra.client;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * In-process orchestrator: fetch the Live-Ops feed, evaluate {@link NotifyPlan},
 * read the Battle Pass state file the client writes, and fire system notifications.
 *
 * <h3>Single evaluator</h3>
 * Every path (periodic job, alarm receiver, app open, minimise, data refresh)
 * funnels into {@link #tick} under one lock, so two can never both decide to
 * notify for the same moment.
 *
 * <h3>Persistence</h3>
 * Handled keys and the shown ledger live in {@code SharedPreferences}, the feed
 * cache in {@code files/}.
 */
final class Notifier {

    private static final String TAG = "Metin2";
    private static final String PREFS = "notify";
    /** Feed cache under filesDir. */
    private static final String CACHE = "notify-cache.json";

    /** Notification channel id. */
    static final String CHANNEL = "news";

    /** Re-fetch the feed when older than this. */
    private static final long REFRESH_AFTER = 3 * NotifyPlan.HOUR;

    /** JobScheduler period. */
    private static final long JOB_PERIOD = 4 * NotifyPlan.HOUR;
    /** JobScheduler flex window around the period. */
    private static final long JOB_FLEX = NotifyPlan.HOUR;

    /** Broadcast action of the tick alarm. */
    static final String ACTION_TICK = "net.dalsatra.client.NOTIFY_TICK";
    static final int JOB_ID = 7102;
    private static final int TICK_CODE = 7101;

    /** At most this many handled keys and shown entries are persisted. */
    private static final int KEEP_HANDLED = 200;
    private static final int KEEP_SHOWN = 60;

    /**
     * Serialises every evaluation: min time-gap counts rely on reading the shown
     * ledger and committing under the same lock, else two near-simultaneous paths
     * both read the old ledger and double-show.
     */
    private static final Object LOCK = new Object();

    /** True while the game Activity is in front. */
    static volatile boolean foreground = false;

    private Notifier() {}

    /** Called at process start: arm the job, refresh a stale feed, and tick. */
    static void start(Context app) {
        // The application context is used so the thread never holds an Activity.
        final Context a = app.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    File root = root(a);
                    if (root != null) {
                        File on = new File(root, "userdata/notify.on");
                        if (!on.exists()) { on.getParentFile().mkdirs(); new FileOutputStream(on).close(); }
                    }
                    // With no root, fetching is skipped but the job is still armed.
                    boolean off = root != null && switchedOff(root);
                    ensureJob(a, !off);
                    if (!off && root != null && staleFeed(a, root)) {
                        fetch(a, root);
                    }
                    tick(a);
                } catch (Throwable e) {
                    Log.w(TAG, "notify: start failed: " + e);
                }
            }
        }, "Imperion2-notify").start();
    }

    /** The game came to the front: record the time and clear this app's news from the tray. */
    static void opened(Context app) {
        foreground = true;
        final Context a = app.getApplicationContext();
        try { prefs(a).edit().putLong("lastOpen", System.currentTimeMillis()).apply(); } catch (Throwable t) {}
        // Off the caller so it never waits on the tray IPC.
        new Thread(new Runnable() { @Override public void run() { clearShown(a); } }, "Imperion2-notify-clear").start();
    }

    /** The game left the front: record the time, re-arm, and evaluate. */
    static void closed(Context app) {
        foreground = false;
        final Context a = app.getApplicationContext();
        try { prefs(a).edit().putLong("lastOpen", System.currentTimeMillis()).apply(); } catch (Throwable t) {}
        // Off the caller: the minimise hook must return immediately.
        new Thread(new Runnable() { @Override public void run() {
            try {
                File root = root(a);
                // An unavailable root keeps the job armed; tickLocked still returns without
                // notifying while root is null.
                ensureJob(a, root == null || !switchedOff(root));
                tick(a);
            } catch (Throwable ignored) {}
        } }, "Imperion2-notify").start();
    }

    /** Refetch the feed, then evaluate. */
    static void refresh(Context app) {
        Context a = app.getApplicationContext();
        File root = root(a);
        if (root != null && !switchedOff(root)) fetch(a, root);
        tick(a);
    }

    /** Re-arm the periodic job, then evaluate. */
    static void rearm(Context app) {
        Context a = app.getApplicationContext();
        File root = root(a);
        ensureJob(a, root == null || !switchedOff(root));
        tick(a);
    }

    /**
     * The whole pipeline. Every wake-up converges here; it never throws, and on a
     * failure it retries in an hour.
     */
    static void tick(Context app) {
        final Context a = app.getApplicationContext();
        synchronized (LOCK) {
            try {
                tickLocked(a);
            } catch (Throwable e) {
                Log.w(TAG, "notify: tick failed: " + e);
                note(root(a), "tick failed: " + e);
                // Any failure in the pipeline re-arms one hour ahead, so a bad tick does not leave
                // the schedule empty.
                try { armAt(a, System.currentTimeMillis() + NotifyPlan.HOUR); } catch (Throwable t) {}
            }
        }
    }

    // ---------------------------------------------------------------- orchestration

    /** The app's external files dir; null when it is unavailable. */
    static File root(Context app) {
        try { return app.getApplicationContext().getExternalFilesDir(null); } catch (Throwable e) { return null; }
    }

    /** One-command kill switch: {@code touch userdata/notify.off}. */
    private static boolean switchedOff(File root) {
        return new File(root, "userdata/notify.off").exists();
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Endpoint for the feed; a read failure yields null. {@code userdata/notify-url.txt} wins over the asset. */
    private static String apiBase(Context app, File root) {
        String base = firstLine(new File(root, "userdata/notify-url.txt"));
        if (base == null) {
            try (InputStream in = app.getAssets().open("notify-url.txt")) {
                base = new String(readAll(in, 4096), "UTF-8").trim();
            } catch (Exception e) {
                return null;
            }
        }
        // "off" (any case) or an empty line disables fetching without the kill switch.
        if (base.isEmpty() || base.equalsIgnoreCase("off")) return null;
        // Only http(s) endpoints are accepted; any other scheme disables fetching.
        if (!base.startsWith("https://") && !base.startsWith("http://")) return null;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }
    
    /** Keep the periodic refresh armed, or drop it together with the alarm. */
    private static void ensureJob(Context app, boolean want) {
        try {
            JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            JobInfo existing = js.getPendingJob(JOB_ID);
            if (!want) {
                if (existing != null) js.cancel(JOB_ID);
                cancelAlarm(app);
                return;
            }
            // A pending job is left as it is, so repeated calls do not restart its period.
            if (existing != null) return;
            ComponentName cn = new ComponentName(app, NotifyJob.class);
            JobInfo.Builder job = new JobInfo.Builder(JOB_ID, cn)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(JOB_PERIOD, JOB_FLEX);
            if (Build.VERSION.SDK_INT >= 26) job.setRequiresBatteryNotLow(true);
            try {
                js.schedule(job.setPersisted(true).build()); // survives reboot; needs RECEIVE_BOOT_COMPLETED
            } catch (SecurityException | IllegalArgumentException e) {
                // Without the boot permission the system refuses to persist the job with an
                // IllegalArgumentException; the job is then scheduled for this boot only.
                js.schedule(job.setPersisted(false).build());
            }
        } catch (Throwable e) {
            Log.w(TAG, "notify: the job could not be set: " + e);
        }
    }

    /**
     * True when the cached feed is missing, is past {@link #REFRESH_AFTER}, was fetched
     * for a different language, or carries a fetch time in the future.
     */
    private static boolean staleFeed(Context app, File root) {
        SharedPreferences p = prefs(app);
        File cache = new File(app.getFilesDir(), CACHE);
        long fetched = p.getLong("fetched", 0);
        long now = System.currentTimeMillis();
        return !cache.isFile()
                || !Words.name(root).equals(p.getString("feedLang", ""))
                || fetched > now
                || now - fetched > REFRESH_AFTER;
    }

    /**
     * Downloads the full feed - calendar and line pool - in the user's language and
     * caches it. Network errors and non-200 codes return false and leave the existing
     * cache in place.
     */
    private static boolean fetch(Context app, File root) {
        String base = apiBase(app, root);
        if (base == null) return false;
        String lang = Words.name(root);
        HttpURLConnection h = null;
        try {
            h = (HttpURLConnection) new URL(base + "/public/notify?lang=" + lang)
                    .openConnection();
            h.setConnectTimeout(8000);
            h.setReadTimeout(15000);
            h.setRequestProperty("Accept", "application/json");
            h.setRequestProperty("User-Agent", "Imperion2-Android-Notify");
            int code = h.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) { note(root, "fetch " + lang + ": HTTP " + code); return false; }

            String json;
            try (InputStream in = h.getInputStream()) {
                // Bodies over 96 KiB make readAll throw, which counts as a failed fetch. readFeed
                // applies the same cap.
                json = new String(readAll(in, 96 * 1024), "UTF-8");
            }
            // Parse first: never persist a garbled feed.
            NotifyFeed feed = NotifyFeed.parse(json);

            File out = new File(app.getFilesDir(), CACHE);
            File tmp = new File(app.getFilesDir(), CACHE + ".tmp");
            // The feed is written to a temp file and then renamed, so readFeed never parses a
            // half-written cache.
            try (OutputStream w = new FileOutputStream(tmp)) { w.write(json.getBytes("UTF-8")); }
            // renameTo can fail when the target exists; go via delete().
            if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out); }
            // Fetch time and language are stored only after the cache is in place; a failed write
            // leaves the old timestamps and the feed stays stale.
            prefs(app).edit().putLong("fetched", System.currentTimeMillis())
                                 .putString("feedLang", lang).apply();
            note(root, "fetch " + lang + ": " + feed.events.size() + " events, "
                    + feed.pool.size() + " lines");
            return true;
        } catch (Throwable e) {
            note(root, "fetch " + lang + " failed: " + e);
            return false;
        } finally {
            if (h != null) h.disconnect();
        }
    }

    /** Read the cache fetch wrote; null when absent/garbled/not the current language. */
    private static NotifyFeed readFeed(Context app, String lang) {
        try {
            File cache = new File(app.getFilesDir(), CACHE);
            if (!cache.isFile()) return null;
            NotifyFeed feed;
            try (InputStream in = new FileInputStream(cache)) {
                feed = NotifyFeed.parse(new String(readAll(in, 96 * 1024), "UTF-8"));
            }
            // A cache in another language is ignored rather than shown; staleFeed triggers a
            // refetch for the current language.
            return lang.equals(feed.lang) ? feed : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The Battle Pass state file the client writes:
     * {@code polledAt claim loggedIn claimableSec}. Null when absent or garbled.
     */
    private static NotifyPlan.Bp readBp(File root) {
        File f = new File(root, "userdata/bp-state.txt");
        String line = firstLine(f);
        if (line == null) return null;
        try {
            String[] t = line.trim().split("\\s+");
            // Fewer than four fields gives null; extra fields are ignored.
            if (t.length < 4) return null;
            long polledAt = Long.parseLong(t[0]);
            int claim = Integer.parseInt(t[1]);
            // Any value other than "0", including text, counts as logged in.
            boolean loggedIn = !"0".equals(t[2]);
            long claimableSec = Long.parseLong(t[3]);
            // A negative claim is clamped to 0. Seconds are converted to ms, so 90 becomes 90,000,
            // and 0 or a negative value becomes 0.
            return new NotifyPlan.Bp(polledAt, Math.max(0, claim), loggedIn,
                    claimableSec > 0 ? claimableSec * 1000L : 0L, f.lastModified());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Gather the plan inputs from preferences + files. */
    private static NotifyPlan.Input load(Context app, File root, long now, State st) {
        SharedPreferences p = prefs(app);
        NotifyPlan.Input in = new NotifyPlan.Input();
        in.now = now;
        in.zone = TimeZone.getDefault();
        in.foreground = foreground;

        long seed = p.getLong("seed", 0);
        // 0 marks "not yet created". The mask makes the seed non-negative, and a random 0 becomes
        // 1 so it is never mistaken for unset.
        if (seed == 0) { // persist once: same phase across process restarts
            seed = new SecureRandom().nextLong() & Long.MAX_VALUE;
            if (seed == 0) seed = 1;
            p.edit().putLong("seed", seed).apply();
        }
        in.seed = seed;

        long lastOpen = p.getLong("lastOpen", 0);
        // The first run uses now as the baseline, so nothing counts as time since an open that was
        // never recorded.
        if (lastOpen <= 0) { lastOpen = now; p.edit().putLong("lastOpen", now).apply(); } // baseline: nothing backdated
        // A clock set back would leave lastOpen in the future; clamping keeps it at or before now.
        in.lastOpen = Math.min(lastOpen, now); // never later than now

        // handled keys older than 40 days are dropped
        for (String line : p.getString("handled", "").split("\n")) {
            String[] kv = line.split("\t");
            if (kv.length != 2) continue;
            try {
                long at = Long.parseLong(kv[1]);
                if (now - at < 40 * NotifyPlan.DAY) {
                    in.handled.add(kv[0]);
                    st.handledAt.put(kv[0], at);
                }
            } catch (NumberFormatException ignored) {}
        }
        // shown entries older than 30 days are dropped
        for (String line : p.getString("shown", "").split("\n")) {
            String[] kv = line.split("\t");
            if (kv.length != 3) continue;
            try {
                long at = Long.parseLong(kv[0]);
                if (now - at < 30 * NotifyPlan.DAY)
                    in.shown.add(new NotifyPlan.Shown(at, Integer.parseInt(kv[1]), kv[2]));
            } catch (NumberFormatException ignored) {}
        }
        for (String id : p.getString("poolSeen", "").split(","))
            if (!id.isEmpty()) in.poolSeen.add(id);

        // Only a cached feed in the current language is used.
        NotifyFeed feed = readFeed(app, Words.name(root));
        if (feed != null) {
            in.events.addAll(feed.events);
            in.pool.addAll(feed.pool);
            in.bpClaim = feed.bpClaim;
            in.bpToday = feed.bpToday;
            st.until = feed.until;
            st.channel = feed.channel;
        }
        in.bp = readBp(root);
        return in;
    }

    /** Persist ledger + keys. */
    private static void save(Context app, State st, NotifyPlan.Input in) {
        StringBuilder h = new StringBuilder();
        // LinkedHashMap keeps insertion order, and put() on an existing key does not move it.
        // Skipping the first entries keeps the newest 200; for example, with 230 entries the 30
        // oldest are dropped.
        int skip = Math.max(0, st.handledAt.size() - KEEP_HANDLED);
        for (Map.Entry<String, Long> e : st.handledAt.entrySet()) {
            if (skip-- > 0) continue;
            h.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        StringBuilder s = new StringBuilder();
        // Only the last 60 shown entries are written, in ledger order.
        for (int i = Math.max(0, in.shown.size() - KEEP_SHOWN); i < in.shown.size(); i++) {
            NotifyPlan.Shown r = in.shown.get(i);
            s.append(r.at).append('\t').append(r.type).append('\t').append(r.key).append('\n');
        }
        StringBuilder pool = new StringBuilder();
        for (String id : in.poolSeen) pool.append(pool.length() == 0 ? "" : ",").append(id);
        prefs(app).edit().putString("handled", h.toString())
                         .putString("shown", s.toString())
                         .putString("poolSeen", pool.toString())
                         .apply();
    }

    /** Plan + show + re-arm. Runs under {@link #LOCK}. */
    private static void tickLocked(Context app) {
        File root = root(app);
        // The kill switch drops the pending alarm here; the periodic job is cancelled only through
        // ensureJob.
        if (root == null || switchedOff(root)) { cancelAlarm(app); return; }
        long now = System.currentTimeMillis();
        State st = new State();
        NotifyPlan.Input in = load(app, root, now, st);

        List<NotifyPlan.Candidate> all = NotifyPlan.plan(in);

        // 1) what is due within the next minute, lowest type first
        List<NotifyPlan.Candidate> due = new ArrayList<>();
        // Anything due within the next 60 s fires now instead of waiting on an inexact alarm. For
        // example, with now at 10:00:00, a candidate at 10:00:45 is shown in this tick.
        for (NotifyPlan.Candidate c : all)
            if (c.time <= now + NotifyPlan.MINUTE) due.add(c);
        // Order matters here: a shown candidate is appended to in.shown before the next refuse()
        // call, so in the same tick lower types claim the ledger first and later candidates are
        // judged against them.
        Collections.sort(due, new Comparator<NotifyPlan.Candidate>() {
            @Override public int compare(NotifyPlan.Candidate a, NotifyPlan.Candidate b) {
                if (a.type != b.type) return a.type - b.type;
                // Times are compared rather than subtracted, because a long difference cast to int
                // can overflow and flip the sign.
                return a.time < b.time ? -1 : a.time > b.time ? 1 : 0;
            }
        });

        boolean changed = false;
        for (NotifyPlan.Candidate c : due) {
            String refuse = NotifyPlan.refuse(in, c, all);
            boolean shown = false;
            if (refuse == null) {
                shown = tell(app, root, in, st, c); // may update poolSeen
                if (!shown) refuse = "could not be shown (notifications off for the application or the channel)";
            }
            // The decision is final either way: the key is marked handled.
            in.handled.add(c.key);
            st.handledAt.put(c.key, now);
            if (shown) in.shown.add(new NotifyPlan.Shown(now, c.type, c.key));
            note(root, (shown ? "shown " : "left out ") + c.key
                    + (refuse == null ? "" : ": " + refuse));
            changed = true;
        }
        // Preferences are written only when at least one candidate was decided; poolSeen changes
        // are saved with them.
        if (changed) save(app, st, in);

        // 2) re-arm for whatever is next
        List<NotifyPlan.Candidate> next = NotifyPlan.plan(in);
        if (next.isEmpty()) {
            cancelAlarm(app);
        } else {
            // This relies on plan() returning the earliest candidate first. A time at or before
            // now would arm an alarm that fires at once, so the floor keeps successive ticks at
            // least 30 s apart.
            long when = Math.max(next.get(0).time, now + 30_000); // never sooner than half a minute
            armAt(app, when);
        }
    }

    /**
     * Build and post one notification. False = it was not shown; the caller still
     * marks the key.
     */
    private static boolean tell(Context app, File root, NotifyPlan.Input in,
                                State st, NotifyPlan.Candidate c) {
        String title, body;
        if (c.type == NotifyPlan.EVENT) {
            title = c.event.title;
            body = c.event.body;
            String until = untilText(app, c.event.end, in.now, st.until);
            // An empty body becomes just the end time; otherwise the two parts are joined with a
            // middle dot.
            if (!until.isEmpty()) body = body.isEmpty() ? until : body + "  ·  " + until;
        } else if (c.type == NotifyPlan.RANDOM) { // line from the pool
            long day = NotifyPlan.dayNumber(in.now, in.zone);
            NotifyPlan.Line line = NotifyPlan.pickRandom(in, day);
            // There is no line to show; returning false still lets the caller mark the key
            // handled.
            if (line == null) return false;
            title = line.title.isEmpty() ? "Imperion2" : line.title;
            body = line.body;
            if (!show(app, c, title, body, st.channel)) return false;
            // Only a delivered line is recorded as seen; once all are seen the list restarts.
            if (in.poolSeen.size() >= in.pool.size()) in.poolSeen.clear();
            in.poolSeen.add(line.id);
            return true;
        } else { // Battle Pass reminders: the texts the feed carries
            NotifyPlan.Line push = c.type == NotifyPlan.BP_CLAIM ? in.bpClaim : in.bpToday;
            if (push == null) return false;
            title = push.title;
            body = push.body;
        }
        return show(app, c, title.isEmpty() ? "Imperion2" : title, body, st.channel);
    }

    /**
     * The end-time suffix rendered in the user's locale: date and time when the event
     * ends on another day, else just the time, compared in the device zone.
     * {@code tpl} is the feed's template with a {@code %s} placeholder.
     */
    private static String untilText(Context app, long end, long now, String tpl) {
        // Without a %s placeholder in the template, no end-time suffix is added.
        if (tpl == null || !tpl.contains("%s")) return "";
        try {
            // The calendar days are compared in the device zone. An end on another day shows date
            // and time; the same day shows the time only.
            int flags = NotifyPlan.dayNumber(end, TimeZone.getDefault())
                    != NotifyPlan.dayNumber(now, TimeZone.getDefault())
                    ? DateUtils.FORMAT_SHOW_DATE
                      | DateUtils.FORMAT_SHOW_TIME
                      | DateUtils.FORMAT_NO_YEAR
                      | DateUtils.FORMAT_ABBREV_MONTH
                    : DateUtils.FORMAT_SHOW_TIME;
            return tpl.replace("%s",
                    DateUtils.formatDateTime(app, end, flags));
        } catch (Throwable e) { return ""; }
    }

    /** Posts onto {@link #CHANNEL}. A false return means it is not on the screen at all. */
    private static boolean show(Context app, NotifyPlan.Candidate c,
                                String title, String body, String chan) {
        NotificationManager nm = (NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
        // areNotificationsEnabled covers the app-wide switch; the channel block is checked
        // separately on 26+.
        if (nm == null || !nm.areNotificationsEnabled()) return false;

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            File root = root(app); // channel name from the feed; else per game language
            String name = (chan != null && !chan.isEmpty()) ? chan
                    : (root != null && "hu".equals(Words.name(root)) ? "Játék hírek" : "Game news");
            // Creating a channel that already exists only updates its name. The user's importance
            // choice is kept, which is why it is read back below.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, name,
                    NotificationManager.IMPORTANCE_DEFAULT));
            // A user who blocked the channel gets nothing.
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            b = new Notification.Builder(app, CHANNEL);
        } else {
            b = new Notification.Builder(app).setPriority(Notification.PRIORITY_DEFAULT);
        }

        // Tapping opens the game client.
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "net.dalsatra.client.GameActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The key's hash serves as both the request code and the notification id, so the same key
        // always maps to one tray slot and a repeat replaces it rather than stacking.
        PendingIntent contentIntent = PendingIntent.getActivity(app, c.key.hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int smallIcon = app.getResources().getIdentifier("ic_stat_game", "drawable",
                app.getPackageName());
        b.setSmallIcon(smallIcon != 0 ? smallIcon : app.getApplicationInfo().icon)
         .setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setContentIntent(contentIntent)
         .setAutoCancel(true)
         .setColor(0xFFE4BF75)
         .setShowWhen(true).setWhen(System.currentTimeMillis())
         .setCategory(Notification.CATEGORY_RECOMMENDATION);

        nm.notify(c.key.hashCode(), b.build());
        return true;
    }

    /** Removes every notification of this app's news channel from the tray. */
    private static void clearShown(Context app) {
        try {
            // getChannelId and channels exist only from API 26, so older devices leave the tray
            // alone.
            if (Build.VERSION.SDK_INT < 26) return; // channels exist from O on
            NotificationManager nm = (NotificationManager)
                    app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            for (StatusBarNotification sb : nm.getActiveNotifications()) {
                Notification no = sb.getNotification();
                if (no != null && CHANNEL.equals(no.getChannelId()))
                    nm.cancel(sb.getTag(), sb.getId());
            }
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------- alarm

    private static PendingIntent tickIntent(Context app, int flags) {
        // One fixed request code and action identify the single tick alarm. Arming again with the
        // same PendingIntent replaces the earlier alarm time.
        return PendingIntent.getBroadcast(app, TICK_CODE,
                new Intent(app, NotifyReceiver.class).setAction(ACTION_TICK),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arm the next tick. The alarm is inexact; the periodic job re-evaluates anyway,
     * so a late alarm only delays a notification.
     */
    private static void armAt(Context app, long whenMillis) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // allowWhileIdle, no exact-alarm permission needed.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMillis, tickIntent(app, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Cancels the tick alarm, if one is armed. */
    private static void cancelAlarm(Context app) {
        try {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // FLAG_NO_CREATE yields null when no alarm was armed, so cancelling never creates a
            // PendingIntent just to drop it.
            PendingIntent pi = tickIntent(app, PendingIntent.FLAG_NO_CREATE);
            if (am != null && pi != null) { am.cancel(pi); pi.cancel(); }
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Appends a timestamped line to notify.log; past 24 KiB the older half of the
     * file is dropped first.
     */
    private static final Object LOG_LOCK = new Object();
    static void note(File root, String s) {
        if (root == null) return;
        synchronized (LOG_LOCK) {
            try {
                File log = new File(root, "notify.log");
                if (log.length() > 24 * 1024) {
                    byte[] tail;
                    try (InputStream in = new FileInputStream(log)) {
                        tail = readAll(in, 64 * 1024);
                    }
                    // The cut point is moved from the middle to the next newline, so the kept half
                    // starts on a whole line. For example, a 30,000-byte log is scanned from byte
                    // 15,000. With no newline after the middle, nothing is kept.
                    int nl = tail.length / 2;
                    while (nl < tail.length && tail[nl] != '\n') nl++;
                    try (OutputStream w = new FileOutputStream(log)) {
                        w.write(tail, Math.min(tail.length, nl + 1),
                                Math.max(0, tail.length - nl - 1));
                    }
                }
                String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
                        .format(new Date()) + " " + s + "\n";
                try (OutputStream w = new FileOutputStream(log, true)) {
                    w.write(line.getBytes("UTF-8"));
                }
            } catch (Throwable ignored) {}
        }
    }

    /** First trimmed line, or null. */
    private static String firstLine(File f) {
        if (!f.isFile()) return null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), "UTF-8"))) {
            String line = r.readLine();
            return line == null ? null : line.trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The size is checked after each chunk, so the result never exceeds max bytes; any larger
        // stream throws.
        for (int n; (n = in.read(buf)) != -1; ) {
            b.write(buf, 0, n);
            if (b.size() > max) throw new IOException("larger than " + max + " bytes");
        }
        return b.toByteArray();
    }

    /** Mutable ledger during one tick; persisted at the end if anything changed. */
    private static final class State {
        final Map<String, Long> handledAt = new LinkedHashMap<>();
        String until = "", channel = "";
    }
}
