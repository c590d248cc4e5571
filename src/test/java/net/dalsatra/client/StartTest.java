/*
 * Starts the client with data already on the phone and updates off, then checks what the start
 * leaves behind: the first log line with the python path and scale, the rewritten metin2.cfg, the
 * unpacked python folder and the run marker. Its static helpers write, read and join are shared by
 * the other tests.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static void write(File file, String text) throws Exception {
        // Missing parent folders are created, so callers can write deep paths in a fresh root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the app's threads of that name to end. */
    static void join(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                // Each thread with that name is awaited for up to a minute; one still running
                // after that is left, and a name with no thread returns at once.
                thread.join(60_000);
            }
        }
    }

    @Test
    public void startsTheClientWithDataOnThePhoneAndUpdatesOff() throws Exception {
        File root = Phone.root();
        write(new File(root, "pack/index.dev"), "data\n");
        write(new File(root, "userdata/update-url.txt"), "off\n");
        // The test file fixes the view at 2400x1080, in place of the device's size.
        write(new File(root, "userdata/surface-test.txt"), "view 2400 1080\n");
        write(new File(root, "metin2.cfg"), "WIDTH\t800\nMUSIC_VOLUME\t1\n");
        // uiHeight 720 sets the client's height.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("uiHeight", 720);

        Phone.start(intent);

        assertTrue(Phone.until(() -> Phone.log(root).startsWith("start"), 60_000));
        // A 2400x1080 view at 720 lines: the surface keeps the view's size, the client 1600x720.
        assertTrue(Phone.log(root).startsWith("start python=" + new File(RuntimeEnvironment.getApplication().getFilesDir(), "python") + " scale=1.5\n"));
        // WIDTH and HEIGHT come from the sizing, 2400 × 720 / 1080 = 1600 by 720; WINDOWED and
        // SOFTWARE_CURSOR are added, the old WIDTH of 800 is replaced and MUSIC_VOLUME is kept as
        // it was.
        assertEquals("WIDTH\t\t\t\t\t\t1600\nHEIGHT\t\t\t\t\t\t720\nWINDOWED\t\t\t\t1\nSOFTWARE_CURSOR\t\t\t0\nMUSIC_VOLUME\t1\n",
                read(new File(root, "metin2.cfg")));
        String hash = read(new File("src/main/assets/python.sha256")).trim();
        File python = new File(RuntimeEnvironment.getApplication().getFilesDir(), "python");
        // The marker's name carries the first 16 characters of the hash in python.sha256.
        assertTrue(new File(python, ".complete-" + hash.substring(0, 16)).isFile());
        assertTrue(new File(python, "README.txt").isFile());
        assertTrue(new File(root, "run.marker").isFile());
    }
}
