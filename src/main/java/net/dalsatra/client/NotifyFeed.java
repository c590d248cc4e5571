/*
 * Parses the server's notification feed JSON into plain fields that the planning code reads: a
 * language tag, a channel, an until text, the server clock in milliseconds, lists of events and
 * pool lines, and two optional fixed lines. parse checks the version, then walks each array and
 * drops any entry that fails its checks without failing the whole document. Every string passes
 * through text(), so absent fields become empty and each value has a known maximum length.
 */
package net.dalsatra.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The feed document as the server sends it. Only version 1 is accepted; a
 * missing field is read with its default and every text field is trimmed to a
 * hard length.
 */
final class NotifyFeed {
    static final int VERSION = 1;

    /**
     * These caps count accepted entries only, so invalid items early in an array do not use up
     * slots that later valid items could fill.
     */
    private static final int MAX_EVENTS = 20;
    private static final int MAX_POOL = 40;

    private static final int MAX_TITLE = 80;
    private static final int MAX_BODY = 240;

    String lang = "";
    String channel = "";
    String until = "";
    /**
     * Milliseconds; the feed's "now" is in seconds and becomes 0 when absent.
     */
    long serverNow;
    final List<NotifyPlan.Event> events = new ArrayList<NotifyPlan.Event>();
    final List<NotifyPlan.Line> pool = new ArrayList<NotifyPlan.Line>();
    NotifyPlan.Line bpToday;
    NotifyPlan.Line bpClaim;

    static NotifyFeed parse(String text) throws Exception {
        JSONObject root = new JSONObject(text);
        // optInt falls back to 0 here, so a feed with no version field is refused too.
        if (root.optInt("version", 0) != VERSION) {
            throw new Exception("not version " + VERSION);
        }
        NotifyFeed feed = new NotifyFeed();
        feed.lang = text(root, "lang", 8);
        feed.channel = text(root, "channel", 40);
        feed.until = text(root, "until", 40);
        feed.serverNow = root.optLong("now", 0) * 1000L;
        JSONArray events = root.optJSONArray("events");
        for (int i = 0; events != null && i < events.length()
                && feed.events.size() < MAX_EVENTS; i++) {
            JSONObject it = events.optJSONObject(i);
            if (it == null) {
                continue;
            }
            long id = it.optLong("id", -1);
            long start = it.optLong("start", 0) * 1000L;
            long end = it.optLong("end", 0) * 1000L;
            String title = text(it, "title", MAX_TITLE);
            // Only this entry is dropped when it has a negative id, a non-positive start, an end
            // not after its start, or a title that is empty after trimming.
            if (id < 0 || start <= 0 || end <= start || title.isEmpty()) {
                continue;
            }
            feed.events.add(new NotifyPlan.Event(id,
                    text(it, "kind", 16), start, end, title,
                    text(it, "body", MAX_BODY)));
        }
        JSONArray pool = root.optJSONArray("pool");
        for (int i = 0; pool != null && i < pool.length()
                && feed.pool.size() < MAX_POOL; i++) {
            JSONObject it = pool.optJSONObject(i);
            if (it == null) {
                continue;
            }
            String id = text(it, "id", 24);
            String body = text(it, "body", MAX_BODY);
            // A pool line needs an id and a body; its title may be empty.
            if (id.isEmpty() || body.isEmpty()) {
                continue;
            }
            feed.pool.add(new NotifyPlan.Line(
                    id, text(it, "title", MAX_TITLE), body));
        }
        // Each fixed line takes its JSON key as its id and is null when its object is absent or
        // its body is empty.
        feed.bpToday = line(root.optJSONObject("bp_today"), "bp_today");
        feed.bpClaim = line(root.optJSONObject("bp_claim"), "bp_claim");
        return feed;
    }

    private static NotifyPlan.Line line(JSONObject it, String id) {
        if (it == null) {
            return null;
        }
        String body = text(it, "body", MAX_BODY);
        if (body.isEmpty()) {
            return null;
        }
        return new NotifyPlan.Line(id, text(it, "title", MAX_TITLE), body);
    }

    private static String text(JSONObject it, String key, int max) {
        // isNull is true for a missing key and for a JSON null, and both give an empty string.
        if (it.isNull(key)) {
            return "";
        }
        String out = it.optString(key, "").trim();
        // The trim runs before the cut, so the limit counts characters without surrounding
        // whitespace; a 100-character title is cut to its first 80.
        return out.length() > max ? out.substring(0, max) : out;
    }
}
