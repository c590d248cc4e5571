/*
 * Decides which notifications to schedule and whether a scheduled one may fire now. plan turns one
 * Input snapshot into sorted Candidates of four kinds: events, a daily pool line, a daily mission
 * reminder and a claim reminder. refuse checks one candidate again against a fresh Input when its
 * alarm goes off, and pickRandom chooses the pool line's text. Times are spread inside hour
 * windows by hashing the install seed with the day number, so identical input always gives
 * identical times. Every day and hour is read in the Input's zone.
 */
package net.dalsatra.client;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The notification decisions, as pure functions of their input: the caller
 * passes `now`, the zone and a seed, which keeps the rules testable.
 */
final class NotifyPlan {

    static final long MINUTE = 60_000L;
    static final long HOUR = 3_600_000L;
    static final long DAY = 86_400_000L;

    /**
     * The type numbers also set priority: plan's sort puts the lower number first at equal times,
     * and refuse keeps daily places free for lower-numbered candidates, so BP_CLAIM ranks above
     * BP_TODAY.
     */
    static final int EVENT = 0;
    static final int BP_TODAY = 2;
    static final int BP_CLAIM = 1;
    static final int RANDOM = 3;

    /** A notice may fire this much later than planned. */
    static final long LATE = 3 * HOUR;
    /** Less time left than this is not worth a notice. */
    static final long EVENT_MIN_LEFT = 45 * MINUTE;
    /** The most delayed event start still worth telling about. */
    static final long EVENT_BEHIND = 6 * HOUR;
    static final long SLACK = MINUTE;

    /**
     * Hour windows are read by inHours as from inclusive and to exclusive, so the soft window runs
     * 10:00 to 20:59 and the event window 9:00 to 21:59.
     */
    static final int DAILY_CAP = 2;
    static final int SOFT_FROM = 10;
    static final int SOFT_TO = 21;
    static final int EVENT_FROM = 9;
    static final int EVENT_TO = 22;
    /** Minute of the day for the mission notice. */
    static final int BP_TODAY_MINUTE = 18 * 60;
    /** How long the game must have stayed closed before a claim notice. */
    static final long CLAIM_IDLE = 20 * HOUR;

    static final class Candidate {
        final int type;
        /**
         * The key has a type prefix, "e" plus the event id or "r", "bt" or "bc" plus a day number,
         * and it is what handled stores.
         */
        final String key;
        /** When it may fire. */
        final long time;
        /**
         * Set only for EVENT candidates; null for the other types.
         */
        final Event event;

        Candidate(int type, String key, long time, Event event) {
            this.type = type;
            this.key = key;
            this.time = time;
            this.event = event;
        }

        @Override
        public String toString() {
            return key + "@" + time + "(type " + type + ")";
        }
    }

    static final class Event {
        final long id;
        final String kind;
        final long start;
        final long end;
        final String title;
        final String body;

        Event(long id, String kind, long start, long end,
                String title, String body) {
            this.id = id;
            this.kind = kind;
            this.start = start;
            this.end = end;
            this.title = title;
            this.body = body;
        }
    }

    static final class Line {
        final String id;
        final String title;
        final String body;

        Line(String id, String title, String body) {
            this.id = id;
            this.title = title;
            this.body = body;
        }
    }

    static final class Bp {
        final long season;
        final int claimable;
        final boolean done;
        /**
         * An end of 0 means no known end, and live then treats the season as running.
         */
        final long endsAt;
        /** When the state was written; mission notices key on this day. */
        final long written;

        Bp(long season, int claimable, boolean done, long endsAt,
                long written) {
            this.season = season;
            this.claimable = claimable;
            this.done = done;
            this.endsAt = endsAt;
            this.written = written;
        }
    }

    static final class Shown {
        final long at;
        final int type;
        final String key;

        Shown(long at, int type, String key) {
            this.at = at;
            this.type = type;
            this.key = key;
        }
    }

    static final class Input {
        long now;
        TimeZone zone = TimeZone.getDefault();
        /** Stable per install. */
        long seed;
        List<Event> events = new ArrayList<Event>();
        List<Line> pool = new ArrayList<Line>();
        Bp bp;
        Line bpToday;
        Line bpClaim;
        /** Whether the game is on the screen. */
        boolean foreground;
        /** Last time the player opened the game. */
        long lastOpen;
        /** Keys already handled; they are not planned again. */
        Set<String> handled = new HashSet<String>();
        /**
         * Past notices; shownToday counts them for the daily cap and gapOk uses them for spacing.
         */
        List<Shown> shown = new ArrayList<Shown>();
        /** Pool ids shown recently; pick the rest first. */
        List<String> poolSeen = new ArrayList<String>();
    }

    /**
     * Everything worth an alarm, earliest first.
     */
    static List<Candidate> plan(Input in) {
        List<Candidate> out = new ArrayList<Candidate>();
        long now = in.now;
        TimeZone zone = in.zone;
        for (Event e : in.events) {
            String key = "e" + e.id;
            // An event started up to EVENT_BEHIND ago is still planned, but its time is taken from
            // now.
            if (in.handled.contains(key) || e.end <= now
                    || e.start < now - EVENT_BEHIND) {
                continue;
            }
            // Planned at its start, or now if it is already running, moved into the event window;
            // a start at 23:30 moves to 9:00 plus 0 to 29 hashed minutes on the next day.
            long due = intoWindow(Math.max(e.start, now),
                    EVENT_FROM, EVENT_TO, in, key);
            // The gap is measured from the moved time, so a night event that ends before morning
            // is dropped here.
            if (e.end - due < EVENT_MIN_LEFT) {
                continue;
            }
            out.add(new Candidate(EVENT, key, due, e));
        }
        // At 60 or more idle days this is 0 and only events are planned.
        int gapDays = gapDays(in);
        if (gapDays > 0) {
            long todayStart = dayStart(now, zone);
            // Covers today and the next two local days; plusDays steps by calendar day, so a day
            // with a clock change still starts at midnight.
            for (int d = 0; d < 3; d++) {
                long dayStart = d == 0 ? todayStart
                        : plusDays(todayStart, d, zone);
                long day = dayNumber(dayStart, zone);
                boolean openedToday = d == 0 && in.lastOpen >= todayStart;

                // RANDOM: one opportunity per day, the body from the pool.
                String rkey = "r" + day;
                if (!in.pool.isEmpty() && !openedToday
                        && !in.handled.contains(rkey)
                        && gapOk(in, RANDOM, day, gapDays, 1)) {
                    // 600 plus a hashed 0 to 659 gives a minute from 10:00 to 20:59, inside the
                    // soft window.
                    int m = 600 + (int) (hash(in.seed, day, 1) % (11 * 60));
                    long at = atMinute(dayStart, m, zone);
                    // A time up to LATE in the past is still planned; refuse applies the same
                    // limit when the alarm fires.
                    if (at >= now - LATE) {
                        out.add(new Candidate(RANDOM, rkey, at, null));
                    }
                }

                // BP_TODAY: today and tomorrow, unless today's mission is done.
                String tkey = "bt" + day;
                if (d < 2 && in.bp != null && in.bpToday != null
                        && !in.handled.contains(tkey)
                        && gapOk(in, BP_TODAY, day, gapDays, 1)) {
                    // A finished mission only suppresses today's reminder, and only when the state
                    // was written today.
                    boolean done = d == 0 && in.bp.done
                            && sameDay(in.bp.written, now, zone);
                    // 18:00 plus 0 to 29 hashed minutes.
                    long at = atMinute(dayStart,
                            BP_TODAY_MINUTE
                                    + (int) (hash(in.seed, day, BP_TODAY)
                                            % 30), zone);
                    if (!done && at >= now - LATE && live(in.bp, at)) {
                        out.add(new Candidate(BP_TODAY, tkey, at, null));
                    }
                }
            }

            // BP_CLAIM: once the game has stayed closed for CLAIM_IDLE,
            // moved into daytime hours.
            if (in.bp != null && in.bpClaim != null && in.bp.claimable > 0) {
                long idle = in.lastOpen + CLAIM_IDLE;
                // With lastOpen 0 the idle point lies long past, so the claim is planned for now,
                // moved into the soft window.
                long at = intoWindow(Math.max(now, idle),
                        SOFT_FROM, SOFT_TO, in, "bc");
                // The key uses the day the claim would fire, and gapOk's minimum of 2 keeps it at
                // least two days after the last match.
                long day = dayNumber(at, zone);
                String ckey = "bc" + day;
                if (live(in.bp, at) && !in.handled.contains(ckey)
                        && gapOk(in, BP_CLAIM, day, gapDays, 2)) {
                    out.add(new Candidate(BP_CLAIM, ckey, at, null));
                }
            }
        }
        Collections.sort(out, new Comparator<Candidate>() {
            public int compare(Candidate a, Candidate b) {
                if (a.time != b.time) {
                    return a.time < b.time ? -1 : 1;
                }
                // Types are 0 to 3, so the subtraction cannot overflow.
                return a.type - b.type; // lower type first at the same time
            }
        });
        return out;
    }

    /**
     * Everything that keeps a planned candidate from becoming a notification;
     * null when nothing does. The gates are checked again at the moment of
     * firing.
     */
    static String refuse(Input in, Candidate c, List<Candidate> due) {
        TimeZone zone = in.zone;
        long now = in.now;
        if (in.foreground) {
            return "the game is on the screen";
        }
        int shown = shownToday(in);
        if (shown >= DAILY_CAP) {
            return "two a day already";
        }
        long day = dayNumber(now, zone);
        // Counts higher-priority candidates still due later today, more than a minute from now;
        // with one notice shown and an EVENT due at 19:00, a RANDOM at 15:00 is refused because 1
        // + 1 reaches the cap of 2.
        int queued = 0; // held for more important alarms still due today
        for (Candidate d : due) {
            if (d.type < c.type && d.time > now + MINUTE
                    && dayNumber(d.time, zone) == day) {
                queued++;
            }
        }
        if (shown + queued >= DAILY_CAP) {
            return "the places are held for more important ones";
        }
        switch (c.type) {
            case EVENT:
                // An event that started before the game was last opened is treated as seen.
                if (c.event.start <= in.lastOpen) {
                    return "the player has seen it in the game";
                }
                // The bar here is 15 minutes, lower than plan's EVENT_MIN_LEFT, so an alarm that
                // fires a little late still shows.
                if (c.event.end - now < 15 * MINUTE) {
                    return "the event is over";
                }
                return null;
            case BP_TODAY:
                if (in.bp == null) {
                    return "no state";
                }
                if (in.bp.done && sameDay(in.bp.written, now, zone)) {
                    return "today's mission is done";
                }
                if (!inHours(now, EVENT_FROM, EVENT_TO, zone)) {
                    return "not a daytime hour";
                }
                // Lateness is measured from the planned time, not from the event or day start.
                if (now - c.time > LATE) {
                    return "too late";
                }
                return live(in.bp, now) ? null : "the season is over";
            case BP_CLAIM:
                if (in.bp == null || in.bp.claimable <= 0) {
                    return "nothing to claim";
                }
                if (now - in.lastOpen < CLAIM_IDLE) {
                    return "the game was opened lately";
                }
                if (!inHours(now, SOFT_FROM, SOFT_TO, zone)) {
                    return "not a daytime hour";
                }
                if (now - c.time > LATE) {
                    return "too late";
                }
                return live(in.bp, now) ? null : "the season is over";
            case RANDOM:
                if (in.lastOpen >= dayStart(now, zone)) {
                    return "the game was opened today";
                }
                if (!inHours(now, SOFT_FROM, SOFT_TO, zone)) {
                    return "not a daytime hour";
                }
                if (now - c.time > LATE) {
                    return "too late";
                }
                return in.pool.isEmpty() ? "no lines" : null;
            default:
                return "unknown kind";
        }
    }

    /** The body of one RANDOM notice, preferring lines not seen recently. */
    static Line pickRandom(Input in, long day) {
        if (in.pool.isEmpty()) {
            return null;
        }
        List<Line> fresh = new ArrayList<Line>();
        for (Line l : in.pool) {
            if (!in.poolSeen.contains(l.id)) {
                fresh.add(l);
            }
        }
        // Once every line has been seen recently, the whole pool is used again.
        List<Line> from = fresh.isEmpty() ? in.pool : fresh;
        // hash is never negative, so the index is in range, and one seed and day always give the
        // same line from the same list.
        return from.get((int) (hash(in.seed, day, 7) % from.size()));
    }

    /** Days between notices, growing with idle time; 0 stops them. */
    static int gapDays(Input in) {
        // Whole days since the last open, floored; a lastOpen in the future counts as 0. Ten idle
        // days give 2, so soft notices are spaced at least two days apart.
        long idle = Math.max(0, (in.now - in.lastOpen) / DAY);
        if (idle < 7) {
            return 1;
        }
        if (idle < 21) {
            return 2;
        }
        if (idle < 60) {
            return 4;
        }
        return 0;
    }

    static int shownToday(Input in) {
        int n = 0;
        long day = dayNumber(in.now, in.zone);
        for (Shown s : in.shown) {
            if (dayNumber(s.at, in.zone) == day) {
                n++;
            }
        }
        return n;
    }

    private static boolean gapOk(Input in, int type, long day, int gapDays,
            int minGap) {
        // A quarter of Long.MIN_VALUE is far in the past, yet day - last cannot overflow when
        // nothing matches.
        long last = Long.MIN_VALUE / 4;
        for (Shown s : in.shown) {
            // At a gap of 1 only notices of the same type are compared; at longer gaps every
            // non-event notice counts toward one shared spacing.
            if (gapDays > 1 ? s.type == EVENT : s.type != type) {
                continue;
            }
            last = Math.max(last, dayNumber(s.at, in.zone));
        }
        // With a gap of 2 and the last match on day 100, day 101 fails and day 102 passes.
        return day - last >= Math.max(gapDays, minGap);
    }

    private static boolean live(Bp bp, long t) {
        return bp.endsAt == 0 || bp.endsAt > t;
    }

    // ---- calendar ----

    static long dayStart(long ms, TimeZone zone) {
        // The Calendar carries the zone, so midnight is local and follows clock changes.
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long plusDays(long dayStart, int days, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(dayStart);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    static long atMinute(long dayStart, int minuteOfDay, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(dayStart);
        c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        c.set(Calendar.MINUTE, minuteOfDay % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static int hourOf(long ms, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    static long dayNumber(long ms, TimeZone zone) {
        // Adds the zone offset at that instant before flooring, so days break at local midnight
        // and times before 1970 still round down.
        return Math.floorDiv(ms + zone.getOffset(ms), DAY);
    }

    static boolean sameDay(long a, long b, TimeZone zone) {
        return dayNumber(a, zone) == dayNumber(b, zone);
    }

    static boolean inHours(long ms, int from, int to, TimeZone zone) {
        int h = hourOf(ms, zone);
        return h >= from && h < to;
    }

    static long intoWindow(long ms, int from, int to, Input in,
            String key) {
        if (inHours(ms, from, to, in.zone)) {
            return ms;
        }
        long day = dayStart(ms, in.zone);
        // A time past the window's end moves to the next day; one before the window's start stays
        // on the same day.
        if (hourOf(ms, in.zone) >= to) {
            day = plusDays(day, 1, in.zone);
        }
        // The window's first hour plus 0 to 29 minutes, hashed from the key and the target day so
        // that different keys spread out.
        int m = from * 60
                + (int) (hash(in.seed, dayNumber(day, in.zone), key.hashCode())
                        % 30);
        return atMinute(day, m, in.zone);
    }

    /** Splitmix64-style mix of the inputs: a stable, non-negative spread. */
    static long hash(long seed, long x, int salt) {
        long z = seed * 0x9E3779B97F4A7C15L ^ ((x + salt) * 0xBF58476D1CE4E5B9L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // Clearing the sign bit keeps the result usable with %.
        return z & 0x7fffffffffffffffL;
    }

    private NotifyPlan() {}
}
