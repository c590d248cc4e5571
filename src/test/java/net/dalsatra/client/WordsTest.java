/*
 * Checks how Words picks a language pack from the device locale and records it in locale.cfg. The
 * file holds a number and a language code, and Words.name maps that file back to a pack name. The
 * Hungarian case runs the whole activity until the launcher fails, then reads its texts. The other
 * case calls Words directly on a temporary folder.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {

    @Test
    @Config(qualifiers = "hu")
    public void aHungarianDeviceGetsHungarianTexts() throws Exception {
        File root = Phone.root();
        StartTest.write(new File(root, "userdata/update-url.txt"), "off\n");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // locale.cfg is already written by the time setup() returns.
        assertEquals("1250 hu" + System.lineSeparator(), StartTest.read(new File(root, "locale.cfg")));
        // The test expects the start to fail here, and waits up to 20 s of wall time for the
        // launcher to report it while the looper keeps advancing.
        assertTrue(Phone.until(() -> Phone.failure(game.get()) != null, 20_000));
        assertEquals("Nem sikerült elindítani", Phone.field(Phone.field(game.get(), "launcher"), "line"));
        assertTrue(Phone.failure(game.get()).startsWith("Hiányoznak a játékadatok"));
    }

    @Test
    public void anUnknownLanguageFallsBackToEnglishAndNameReadsThePackBack() throws Exception {
        File folder = Files.createTempDirectory("words").toFile();
        File cfg = new File(folder, "locale.cfg");
        Locale.setDefault(new Locale("xx"));
        Words.init(folder);
        assertEquals("1252 en" + System.lineSeparator(), StartTest.read(cfg));
        // With the English pack chosen, t returns its second argument.
        assertEquals("English", Words.t("Magyar", "English"));

        StartTest.write(cfg, "1250 cz\n");
        // A code that Words knows, such as cz, is read back as written.
        assertEquals("cz", Words.name(folder));
        StartTest.write(cfg, "1252 zz\n");
        // An unknown code, such as zz, falls back to en.
        assertEquals("en", Words.name(folder));
        cfg.delete();
        Locale.setDefault(new Locale("cs"));
        // With no file, the name comes from the default locale: cs gives cz.
        assertEquals("cz", Words.name(folder));
    }
}
