package net.dalsatra.client;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.robolectric.android.controller.ActivityController;

import stubs.Phone;

/** A started client, with what the engine stand-in is told and what it was sent. */
final class Client {

    final File root = Phone.root();
    final ActivityController<GameActivity> game;
    final GameActivity activity;
    /**
     * The length of the log already returned by sent(), used as the offset for the next call.
     */
    private int read;

    /** Starts it with the game data on the phone and updates off. */
    Client() throws Exception {
        StartTest.write(new File(root, "pack/index.dev"), "data\n");
        StartTest.write(new File(root, "userdata/update-url.txt"), "off\n");
        game = Phone.start(null);
        activity = game.get();
        // Waits up to 60 seconds for the first line the engine logs.
        assertTrue(Phone.until(() -> Phone.log(root).startsWith("start"), 60_000));
        Phone.idle(250);
        // Discards the start-up lines, so the first sent() in a test holds only what the test
        // caused.
        sent();
    }

    /** Tells the engine stand-in what the game is doing (stand-in.txt), then lets the watch see it. */
    void say(String standIn) throws Exception {
        StartTest.write(new File(root, "stand-in.txt"), standIn);
        Phone.idle(250);
    }

    /** The lines the app sent to the engine since the last call. */
    String sent() {
        String log = Phone.log(root);
        // Relies on the log only growing. A log shorter than read would make substring throw.
        String since = log.substring(read);
        read = log.length();
        return since;
    }
}
