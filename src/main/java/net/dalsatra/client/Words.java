package net.dalsatra.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

final class Words {

	/* Device language, pack name written to locale.cfg, code page. */
	private static final String[][] LANGUAGES = {
			{ "hu", "hu", "1250" },
			{ "en", "en", "1252" },
			{ "de", "de", "1252" },
			{ "ro", "ro", "1250" },
			{ "pl", "pl", "1250" },
			{ "cs", "cz", "1250" },
			{ "tr", "tr", "1254" },
			{ "it", "it", "1252" },
			{ "es", "es", "1252" },
			{ "fr", "fr", "1252" },
			{ "pt", "pt", "1252" },
			{ "nl", "nl", "1252" },
			{ "da", "dk", "1252" },
			{ "el", "gr", "1253" },
			{ "ru", "ru", "1251" }
	};

	private Words() {
	}

	private static boolean hungarian = false;

	static void init(File folder) {
		File cfg = new File(folder, "locale.cfg");

		String pack = read(cfg);

		if (pack == null) {
			/* Pick the device language, or English if it is not listed. */
			String lang = Locale.getDefault().getLanguage();

			// English is the fallback when the device language is not listed.
			String[] chosen = LANGUAGES[1];

			// There is no break, so the last matching row wins; the codes are distinct.
			for (String[] l : LANGUAGES) {
				if (l[0].equals(lang)) {
					chosen = l;
				}
			}

			pack = chosen[1];

			/* Written as "<code page> <pack>" in ASCII. */
			try (OutputStream out = new FileOutputStream(cfg)) {
				out.write((chosen[2] + " " + chosen[1] + System.lineSeparator()).getBytes("US-ASCII"));
			}
			catch (Exception ignored) {
			}
		}

		// Until init runs, t always returns the English text.
		hungarian = "hu".equals(pack);
	}

	/* Returns the pack name, the second of exactly two fields on the first line. */
	private static String read(File f) {
		if (!f.isFile()) {
			return null;
		}

		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "US-ASCII"))) {
			String line = r.readLine();
			String[] p = line == null ? new String[0] : line.trim().split("\\s+");
			// Any other field count gives null, and init then rewrites the file from the device
			// language.
			return p.length == 2 ? p[1] : null;
		}
		catch (Exception e) {
			return null;
		}
	}

	static String t(String hu, String en) {
		return hungarian ? hu : en;
	}

	/* Pack name from locale.cfg, or the one for the device language; "en" if unknown. */
	static String name(File folder) {
		String pack = read(new File(folder, "locale.cfg"));

		if (pack == null) {
			pack = Locale.getDefault().getLanguage();

			for (String[] l : LANGUAGES) {
				if (l[0].equals(pack)) {
					return l[1];
				}
			}

			return "en";
		}

		// A pack name that is not in the table falls back to "en".
		for (String[] l : LANGUAGES) {
			if (l[1].equals(pack)) {
				return pack;
			}
		}

		return "en";
	}
}
