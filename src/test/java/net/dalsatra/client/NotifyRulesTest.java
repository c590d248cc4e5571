/*
 * Checks the pure rules of NotifyPlan and NotifyFeed without a device: moving times into a daily
 * window, the two-a-day cap, the gap between notices, the choice of a pool line and the parsing of
 * the feed. Every time comes from at(), a fixed day in a fixed GMT+01:00 zone. input() builds a
 * plan input with a fixed seed and a last opening two days before now. Together these make every
 * result independent of the machine's clock and zone.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** NotifyPlan's and NotifyFeed's rules, with a fixed zone and clock. */
public class NotifyRulesTest {

    /**
     * A fixed offset has no daylight-saving change, so hours on the chosen day map to instants one
     * to one.
     */
    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+01:00");

    /** 10 March 2026 at the hour and minute, in ZONE. */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance(ZONE);
        // clear() drops the current seconds and milliseconds, so at(h, m) falls exactly on the
        // minute.
        c.clear();
        c.set(2026, Calendar.MARCH, 10, hour, minute);
        return c.getTimeInMillis();
    }

    private static NotifyPlan.Input input(long now) {
        NotifyPlan.Input in = new NotifyPlan.Input();
        in.now = now;
        in.zone = ZONE;
        // A fixed seed keeps any seeded choice the same on every run.
        in.seed = 42;
        in.lastOpen = now - 2 * NotifyPlan.DAY;
        return in;
    }

    @Test
    public void timesOutsideTheWindowMoveToItsNextOpening() {
        NotifyPlan.Input in = input(at(12, 0));
        // 15:00 lies inside the 9 to 22 window and comes back unchanged.
        assertEquals(at(15, 0), NotifyPlan.intoWindow(at(15, 0), 9, 22, in, "e1"));
        long morning = NotifyPlan.intoWindow(at(7, 0), 9, 22, in, "e1");
        assertEquals(NotifyPlan.dayStart(at(7, 0), ZONE), NotifyPlan.dayStart(morning, ZONE));
        assertEquals(9, NotifyPlan.hourOf(morning, ZONE));
        // 7:00 is before the window, so it moves to the same day at 9; with the hour at 9, integer
        // division by 30 minutes giving 0 means the result is less than 30 minutes past 9:00.
        assertEquals(0, (morning - at(9, 0)) / (30 * NotifyPlan.MINUTE));
        long night = NotifyPlan.intoWindow(at(23, 0), 9, 22, in, "e1");
        // 23:00 is past the window, so the next opening is 9 on the following day.
        assertEquals(NotifyPlan.dayNumber(at(23, 0), ZONE) + 1, NotifyPlan.dayNumber(night, ZONE));
        assertEquals(9, NotifyPlan.hourOf(night, ZONE));
    }

    @Test
    public void twoADayAndPlacesHeldForMoreImportantOnes() {
        NotifyPlan.Input in = input(at(15, 0));
        in.pool.add(new NotifyPlan.Line("p1", "", "line"));
        NotifyPlan.Candidate random = new NotifyPlan.Candidate(NotifyPlan.RANDOM, "r1", at(15, 0), null);
        NotifyPlan.Event event = new NotifyPlan.Event(1, "boss", at(19, 0), at(22, 0), "Boss", "");
        List<NotifyPlan.Candidate> due = new ArrayList<>();
        due.add(random);
        // With nothing shown yet, refuse returns null and the random candidate may go.
        assertNull(NotifyPlan.refuse(in, random, due));

        in.shown.add(new NotifyPlan.Shown(at(11, 0), NotifyPlan.EVENT, "e0"));
        due.add(new NotifyPlan.Candidate(NotifyPlan.EVENT, "e1", at(19, 0), event));
        // One event already shown today and another event still due: the last place is kept for
        // the event, so the random candidate is refused.
        assertEquals("the places are held for more important ones", NotifyPlan.refuse(in, random, due));

        in.shown.add(new NotifyPlan.Shown(at(12, 0), NotifyPlan.EVENT, "e2"));
        // Two shown today reach the cap, whatever else is due.
        assertEquals("two a day already", NotifyPlan.refuse(in, random, due));
    }

    @Test
    public void theGapBetweenNoticesGrowsWithIdleDays() {
        NotifyPlan.Input in = input(at(12, 0));
        // Pairs of idle days and expected gap in days: 6 gives 1, 7 gives 2, 21 gives 4 and 60
        // gives 0.
        int[][] idleToGap = {{6, 1}, {7, 2}, {21, 4}, {60, 0}};
        for (int[] pair : idleToGap) {
            in.lastOpen = in.now - pair[0] * NotifyPlan.DAY;
            assertEquals("idle " + pair[0], pair[1], NotifyPlan.gapDays(in));
        }
    }

    @Test
    public void aPoolLineNotSeenLatelyIsPickedFirst() {
        NotifyPlan.Input in = input(at(12, 0));
        for (String id : new String[] {"p1", "p2", "p3"}) {
            in.pool.add(new NotifyPlan.Line(id, "", id));
        }
        in.poolSeen.add("p1");
        in.poolSeen.add("p3");
        for (long day = 0; day < 20; day++) {
            // p2 is the only line missing from poolSeen, so it is picked on each of twenty days,
            // whatever the day number adds.
            assertEquals("p2", NotifyPlan.pickRandom(in, day).id);
        }
    }

    @Test
    public void theFeedIsCheckedCappedAndTrimmed() throws Exception {
        // A feed with version 2 is rejected with an exception.
        assertThrows(Exception.class, () -> NotifyFeed.parse("{\"version\": 2}"));
        // The first event has id -1 and does not reach the result; 25 valid events follow, each
        // with a 100-character title padded by two spaces on each side.
        StringBuilder events = new StringBuilder("{\"id\": -1, \"start\": 100, \"end\": 200, \"title\": \"no id\"}");
        for (int i = 0; i < 25; i++) {
            events.append(", {\"id\": ").append(i).append(", \"start\": 100, \"end\": 200, \"title\": \"  ")
                    .append("t".repeat(100)).append("  \"}");
        }
        NotifyFeed feed = NotifyFeed.parse("{\"version\": 1, \"lang\": \" en \", \"events\": [" + events + "]}");
        // The 25 valid events are capped at 20, and the first one kept is id 0.
        assertEquals(20, feed.events.size());
        assertEquals(0, feed.events.get(0).id);
        assertEquals("t".repeat(80), feed.events.get(0).title);
        // A start of 100 in the feed becomes 100_000, so feed times are read as seconds and stored
        // as milliseconds; the title is trimmed and then cut to 80 characters.
        assertEquals(100_000, feed.events.get(0).start);
        // lang is trimmed, and bpToday, absent from the feed, stays null.
        assertEquals("en", feed.lang);
        assertNull(feed.bpToday);
    }
}
