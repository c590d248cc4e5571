/*
 * Checks that RestartActivity, given the pid of the game's process, kills that process, starts
 * GameActivity in a new cleared task and ends its own process with exit code 0. A security manager
 * turns the exit into a SecurityException, so the test's JVM survives. The exception's message
 * carries the status that was passed to exit.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    @Test
    @SuppressWarnings("removal")
    public void restartKillsTheGameStartsItAnewAndEndsItsOwnProcess() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestartActivity.class).putExtra("pid", 4321);
        // The JVM stays: its exit is refused, and the refusal shows that the process would end.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, so only exits are stopped.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> Robolectric.buildActivity(RestartActivity.class, intent).create());
            // The message proves exit was called, and with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally so later tests run without it, even when an assertion fails.
            System.setSecurityManager(null);
        }
        // The shadow records a killed pid instead of ending any process, so 4321 needs no real
        // process.
        assertTrue(ShadowProcess.wasKilled(4321));
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // Both flags must be set: the game starts in a fresh task, with any old task cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.getFlags());
    }
}
