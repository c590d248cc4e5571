/*
 * Keeps the installed app, a downloadable native engine library, module zips and a pack directory
 * in step with a signed release list from a configurable server, and posts log text to that same
 * server. run drives the sequence: resolve the server address, fetch and verify the signed
 * envelope, then either download a newer APK and stop, or write the locale and server list and
 * sync the engine, each module and the pack. Each APK, engine, module and pack file goes through
 * download, which writes a .part file, checks its SHA-256 and renames it into place. Pack data
 * files are fetched on a small thread pool that shares one AtomicLong byte counter and the
 * volatile cancelled flag. The static helpers tail, perfLines and sendLog build and send
 * diagnostic text, with no update run needed.
 */
package net.dalsatra.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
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
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Letölti az aláírt kiadási jegyzéket, és ennek alapján frissíti az APK-t, a játékmotort, a modulokat
 * és a játékadatokat.
 */
final class Updater {

    /**
     * State codes for Result.state: READY when startup can go on (also when no server is
     * configured), OFFLINE when the release list could not be used but pack data exists, and
     * NEW_APK when a newer APK was downloaded for the caller to install.
     */
    static final int READY = 0;
    static final int OFFLINE = 1;
    static final int NEW_APK = 2;

    /** A naplóküldéshez átadott fájlvégek szokásos mérete bájtban. */
    static final int LOG_TAIL = 98304;

    /** Az ennél nem nagyobb modulok hash-ét minden szinkronizáláskor újraellenőrizzük. */
    private static final long VERIFY_LIMIT = 24L << 20;
    /**
     * TRIES is the number of attempts download makes per file; WORKERS is the pool size for
     * parallel pack data downloads.
     */
    private static final int TRIES = 3;
    private static final int WORKERS = 3;

    private final Context context;
    private final File dataRoot;
    private final Progress progress;
    /**
     * Set by cancel and by syncPack when a worker fails, and read by download between chunks and
     * attempts, so one write stops every worker. It is never cleared, so once it is set every
     * later download on this instance throws at once.
     */
    private volatile boolean cancelled;

    /**
     * progress may be null, as in sendLog, which only calls base and installedVersion; run and
     * download call progress.show and need a non-null one.
     */
    Updater(Context context, File dataRoot, Progress progress) {
        this.context = context;
        this.dataRoot = dataRoot;
        this.progress = progress;
    }

    /** Leállítja a folyamatban lévő letöltéseket. */
    void cancel() {
        // Takes effect at the next chunk or attempt boundary inside download; a read already
        // blocked on the network waits for data or its read timeout first.
        cancelled = true;
    }

    /**
     * A frissítési szerver címe a felhasználói beállításból vagy az assetből, a záró perjelek nélkül;
     * null, ha nincs megadva vagy "off".
     */
    private String base() {
        // The user file wins whenever it exists: an empty one yields "" rather than null, so the
        // asset is skipped and updates end up switched off. Trailing slashes are stripped so paths
        // such as "/client/log" can be appended directly; a value ending in two slashes loses
        // both.
        String base = firstLine(new File(dataRoot, "userdata/update-url.txt"));
        if (base == null) {
            try (InputStream in = context.getAssets().open("update-url.txt")) {
                base = new String(readAll(in), "UTF-8").trim();
            } catch (IOException couldNot) {
                return null;
            }
        }
        if (base.isEmpty() || base.equalsIgnoreCase("off")) {
            return null;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * Same as the five-argument form, with no completion callback.
     */
    static void sendLog(Context context, File dataRoot, String reason, byte[] body) {
        sendLog(context, dataRoot, reason, body, null);
    }

    /** Háttérszálon elküldi a naplót a szervernek; sikeres válasz után lefuttatja az {@code onSent}-et. */
    static void sendLog(final Context context, final File dataRoot, final String reason, final byte[] body,
            final Runnable onSent) {
        // Runs on its own named thread so network I/O stays off the caller's thread; every
        // exception is caught and logged, so a failed send never reaches the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A throwaway instance with null progress, used only to resolve the server
                    // address; nothing is sent when updates are off or the body is empty.
                    String base = new Updater(context, dataRoot, null).base();
                    if (base == null || body == null || body.length == 0) {
                        return;
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(base + "/client/log").openConnection();
                    connection.setConnectTimeout(8_000);
                    connection.setReadTimeout(15_000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    // The body length is known up front, so the request is streamed with a fixed
                    // Content-Length instead of being buffered.
                    connection.setFixedLengthStreamingMode(body.length);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    connection.setRequestProperty("User-Agent", "Metin2-Android-Updater");
                    connection.setRequestProperty("X-Reason", reason);
                    // Every character outside printable ASCII (space through tilde) becomes '?',
                    // so a model name containing "é" is sent with "?" in its place.
                    connection.setRequestProperty("X-Device",
                            (Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE)
                                    .replaceAll("[^ -~]", "?"));
                    // If the package version cannot be read, only the X-Build header is left out.
                    try {
                        connection.setRequestProperty("X-Build",
                                String.valueOf(new Updater(context, dataRoot, null).installedVersion()));
                    } catch (Exception unknownVersion) {
                        // a verzió nélkül is elküldjük
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    // The status is logged whatever it is, but onSent runs only for 2xx: a 204
                    // runs it, a 304 or 500 does not.
                    int status = connection.getResponseCode();
                    Log.i("Metin2", "log sent (" + reason + ", " + body.length + " bytes): HTTP " + status);
                    connection.disconnect();
                    if (onSent != null && status >= 200 && status < 300) {
                        onSent.run();
                    }
                } catch (Exception failed) {
                    Log.w("Metin2", "log not sent: " + failed);
                }
            }
        }, "Metin2-log").start();
    }

    /** A fájl utolsó legfeljebb {@code limit} bájtja fejléccel; üres, ha nem olvasható. */
    static String tail(File file, String title, int limit) {
        // A missing file, or any read error, gives "" so callers can concatenate results without
        // checks.
        if (!file.isFile()) {
            return "";
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            // For a 200000-byte file and limit 98304, start is 101696 and count 98304, and the
            // header adds "the last 98304"; for a 5000-byte file start is 0 and the whole file is
            // returned.
            long start = Math.max(0L, length - limit);
            // The cast cannot overflow, because count is at most limit.
            int count = (int) (length - start);
            byte[] bytes = new byte[count];
            in.seek(start);
            in.readFully(bytes);
            return "=== " + title + " (" + file.getName() + ", " + length + " bytes"
                    + (start > 0L ? ", the last " + count : "") + ") ===\n"
                    + new String(bytes, "UTF-8") + "\n";
        } catch (Exception couldNot) {
            return "";
        }
    }

    /** Az előző futás teljesítménysorai, legfeljebb kb. {@code limit} karakternyi a végükről. */
    static String perfLines(File file, int limit) {
        // Only lines carrying one of the tagged perf or hitch markers are kept; others are
        // skipped.
        if (!file.isFile()) {
            return "";
        }
        ArrayDeque<String> kept = new ArrayDeque<>();
        int matched = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            int keptChars = 0;
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.contains("] [perf]") && !line.contains("] [perf-load]") && !line.contains("] [perf-sum]")
                        && !line.contains("] [perf-env]") && !line.contains("] [hitch]")) {
                    continue;
                }
                // Each kept line is capped at 600 characters, so one huge line cannot fill the
                // budget alone.
                if (line.length() > 600) {
                    line = line.substring(0, 600);
                }
                matched++;
                kept.addLast(line);
                // keptChars counts each line plus its newline. The oldest lines are dropped while
                // over the limit, but at least one is always kept. With limit 1000 and three
                // 400-character lines: 401, 802, 1203 → the first is dropped → 802, and the header
                // reads "the last 2 of 3".
                keptChars += line.length() + 1;
                while (keptChars > limit && kept.size() > 1) {
                    keptChars -= kept.removeFirst().length() + 1;
                }
            }
        } catch (Exception couldNot) {
            return "";
        }
        if (kept.isEmpty()) {
            return "";
        }
        // matched counts every tagged line in the file, so the header shows how many were cut; the
        // byte size is the file's current length.
        StringBuilder out = new StringBuilder("=== performance lines of the run before (" + file.getName() + ", "
                + file.length() + " bytes, "
                + (kept.size() < matched ? "the last " + kept.size() + " of " + matched : String.valueOf(matched))
                + " lines) ===\n");
        for (String line : kept) {
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * Receives a label with bytes done and total; run passes 0 and 0 for the indeterminate
     * checking step. During pack downloads it is called from pool threads, so an implementation
     * must accept calls from several threads.
     */
    interface Progress {
        void show(String label, long done, long total);
    }

    /**
     * state, apk and name are fixed at construction; run fills in notes and engine afterwards.
     */
    static final class Result {
        final int state;
        /** Csak {@link #NEW_APK} esetén: a letöltött APK. */
        final File apk;
        /** A kiadás neve a jegyzékből, ha van. */
        final String name;
        /** A kiadási megjegyzések, offline esetben a hiba szövege. */
        String notes = "";
        /** A letöltött motor ({@code libmetin2client.so}), vagy null, ha a csomagban lévőt kell használni. */
        File engine;

        Result(int state, File apk, String name) {
            this.state = state;
            this.apk = apk;
            this.name = name;
        }
    }

    /**
     * Ellenőrzi és letölti a frissítéseket. Ha a szerver nem érhető el, de a játékadatok már megvannak,
     * {@link #OFFLINE} eredményt ad.
     *
     * @throws Exception ha a szerver nem érhető el és még nincsenek letöltött játékadatok, vagy ha egy
     *     letöltés nem sikerül.
     */
    Result run() throws Exception {
        // With no server configured, startup proceeds with the packaged engine and no syncing at
        // all.
        String base = base();
        if (base == null) {
            return new Result(READY, null, null);
        }
        progress.show(Words.t("Frissítések keresése…", "Checking for updates…"), 0, 0);

        JSONObject manifest;
        try {
            // Any failure here (connection, non-200 status, bad JSON, bad signature) lands in this
            // catch; later sync failures are not caught and propagate from run.
            manifest = signedManifest(fetch(base + "/client/android/release.json"));
        } catch (Exception couldNotReachServer) {
            Log.w("Metin2", "update: no usable answer from " + base + " - " + couldNotReachServer);
            // index.dev is an entry file that syncPack downloads only after all data files of that
            // sync succeeded, so its presence means a complete earlier sync left usable data.
            if (new File(dataRoot, "pack/index.dev").isFile()) {
                Result offline = new Result(OFFLINE, null, null);
                // Offline startup still uses a previously downloaded engine if keptEngine accepts
                // it.
                offline.engine = keptEngine();
                offline.notes = String.valueOf(couldNotReachServer.getMessage());
                return offline;
            }
            throw new IOException(Words.t("A szerver nem érhető el, és a játékadatok még nincsenek letöltve.\n(",
                    "The server cannot be reached, and the game data is not downloaded yet.\n(") + couldNotReachServer.getMessage() + ")");
        }

        String name = manifest.optString("name", null);

        JSONObject apk = manifest.optJSONObject("apk");
        // A missing versionCode reads as 0 and never triggers this branch. An APK already in
        // update/ with the listed hash is reused without downloading.
        if (apk != null && apk.optLong("versionCode", 0) > installedVersion()) {
            File apkFile = new File(dataRoot, "update/metin2.apk");
            String apkSha = apk.getString("sha256");
            if (!apkFile.isFile() || !apkSha.equals(sha256(apkFile))) {
                long size = apk.getLong("size");
                // A fresh counter with total equal to size, so progress runs from 0 to size for
                // this one file.
                download(base + apk.getString("url"), apkFile, apkSha, size, new AtomicLong(),
                        Words.t("Új verzió letöltése", "Downloading the new version"), size);
            }
            // Új APK esetén a többi adatot már az új verzió szinkronizálja.
            return new Result(NEW_APK, apkFile, name);
        }

        // A korábban letöltött APK-ra már nincs szükség.
        deleteTree(new File(dataRoot, "update"));

        // A nyelvi beállítást csak akkor írjuk, ha még nincs.
        File locale = new File(dataRoot, "locale.cfg");
        // An existing locale.cfg is never overwritten, so a local choice survives later releases.
        if (manifest.has("locale") && !locale.isFile()) {
            write(locale, manifest.getString("locale") + System.lineSeparator());
        }

        if (manifest.has("servers")) {
            // writeIfChanged compares the exact pretty-printed text, so an unchanged list leaves
            // the file untouched.
            writeIfChanged(new File(dataRoot, "userdata/serverlist.json"), manifest.getJSONObject("servers").toString(2));
        }

        Result result = new Result(READY, null, name);
        // null means the caller should load the engine packaged with the app.
        result.engine = syncEngine(base, manifest.optJSONObject("native"));

        // Modules sync in list order, then the pack; the first exception aborts the rest and
        // leaves run.
        JSONArray mods = manifest.optJSONArray("mods");
        if (mods != null) {
            for (int i = 0; i < mods.length(); i++) {
                syncModule(base, mods.getJSONObject(i));
            }
        }
        if (manifest.has("pack")) {
            syncPack(base, manifest.getJSONObject("pack"));
        }
        result.notes = manifest.optString("notes", "");
        return result;
    }

    // ---------- manifest-aláírás ------------------------------------------

    /**
     * A válasz egy boríték: a Base64-es jegyzék és annak ECDSA-aláírása, amelyet az assetben lévő
     * nyilvános kulccsal ellenőrzünk.
     */
    private JSONObject signedManifest(byte[] wire) throws Exception {
        // The envelope holds Base64 "manifest" and "signature" fields; a missing field throws from
        // getString.
        JSONObject envelope = new JSONObject(new String(wire, "UTF-8"));
        byte[] manifest = Base64.decode(envelope.getString("manifest"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);

        byte[] der;
        try (InputStream in = context.getAssets().open("update-key.der")) {
            der = readAll(in);
        }
        // update-key.der holds an X.509 SubjectPublicKeyInfo DER encoding of an EC key.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The signature covers the exact decoded bytes, and parsing happens only after verify
        // succeeds, so nothing in the release list is acted on unless it verifies.
        verifier.update(manifest);
        if (!verifier.verify(signature)) {
            throw new IOException(Words.t("a frissítési jegyzék aláírása érvénytelen", "the signature of the update list is invalid"));
        }
        return new JSONObject(new String(manifest, "UTF-8"));
    }

    // ---------- letöltött motor ----------

    private File engineDir() {
        // Lives under the app's internal files directory, not under dataRoot.
        return new File(context.getFilesDir(), "engine");
    }

    /**
     * A missing asset reads as "", which never equals a real fingerprint, so downloaded engines
     * are rejected when it is absent.
     */
    private String asset(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(readAll(in), "UTF-8").trim();
        } catch (IOException couldNot) {
            return "";
        }
    }

    /**
     * Offline indításkor a korábban letöltött motor, ha a Java-oldalhoz illik, újabb a csomagban lévőnél
     * és a hash-e egyezik; különben null.
     */
    private File keptEngine() {
        try {
            File dir = engineDir();
            File so = new File(dir, "libmetin2client.so");
            // engine.txt holds "fingerprint build sha256" on one line, as syncEngine writes it. A
            // missing file gives null, which String.valueOf turns into "null", a single token that
            // fails the length check.
            String[] marker = String.valueOf(firstLine(new File(dir, "engine.txt"))).split(" ");
            if (marker.length != 3 || !so.isFile()) {
                return null;
            }
            // The marker build must exceed the packaged build; a missing or malformed
            // native-build.txt throws NumberFormatException and lands in the catch below.
            if (!marker[0].equals(asset("java-fingerprint.txt"))
                    || Long.parseLong(marker[1]) <= Long.parseLong(asset("native-build.txt"))) {
                return null;
            }
            // The library is re-hashed on every offline start, not only when it was downloaded.
            return marker[2].equals(sha256(so)) ? so : null;
        } catch (Exception unusable) {
            return null;
        }
    }

    /**
     * Letölti a jegyzékben megadott motort, ha a Java-oldalhoz illik és újabb a csomagban lévőnél;
     * különben törli a korábban letöltöttet és null-t ad.
     */
    private File syncEngine(String base, JSONObject spec) throws Exception {
        File dir = engineDir();
        File so = new File(dir, "libmetin2client.so");
        File marker = new File(dir, "engine.txt");

        String fingerprint = asset("java-fingerprint.txt");
        long have;
        try {
            have = Long.parseLong(asset("native-build.txt"));
        } catch (NumberFormatException malformed) {
            // With a malformed packaged build number, no listed build can be larger, so the
            // downloaded engine is removed and the packaged one used.
            have = Long.MAX_VALUE;
        }
        if (spec == null || fingerprint.isEmpty() || !fingerprint.equals(spec.optString("fingerprint"))
                || spec.optLong("build", 0) <= have) {
            // Removing the directory means an app update that changes the fingerprint or ships a
            // newer built-in engine discards the old download.
            deleteTree(dir);
            return null;
        }

        String sha = spec.getString("sha256");
        String expected = fingerprint + " " + spec.getLong("build") + " " + sha;
        // Fast path: file present, marker line identical and the file hash matching; the hash is
        // checked on every run.
        if (so.isFile() && expected.equals(firstLine(marker)) && sha.equals(sha256(so))) {
            return so;
        }
        long size = spec.getLong("size");
        if (so.exists()) {
            // Clears the read-only flag set at the end of the previous successful sync before
            // deleting.
            so.setWritable(true);
            so.delete();
        }
        download(base + spec.getString("url"), so, sha, size, new AtomicLong(),
                Words.t("A játékmotor frissítése", "Updating the game engine"), size);
        // The marker is written only after the download and rename succeeded, so an interrupted
        // sync leaves no matching marker and the next run downloads again.
        so.setReadOnly();
        write(marker, expected);
        return so;
    }

    private long installedVersion() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older releases expose only the int versionCode
        // field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    // ---------- modulok ------------------------------------------

    /** Letölti a modul zip-jét, ha a helyi példány hiányzik vagy eltér, és törli a kicsomagolt régit. */
    private void syncModule(String base, JSONObject spec) throws Exception {
        String name = spec.getString("name");
        String sha = spec.getString("sha256");
        // A szerverről érkező név fájlútvonalba kerül, ezért csak egyszerű nevet fogadunk el.
        if (!name.matches("[A-Za-z0-9_-]+")) {
            throw new IOException(Words.t("érvénytelen modulnév", "invalid module name"));
        }
        File zip = new File(dataRoot, "mods/" + name + ".zip");
        File marker = new File(dataRoot, "mods/" + name + ".zip.sha256");
        long size = spec.getLong("size");
        // Zips up to 24 MiB (25165824 bytes) are re-hashed each sync; a larger one, such as 30 MiB
        // with a matching .sha256 marker, is accepted on presence and marker alone.
        boolean verify = size <= VERIFY_LIMIT;
        if (zip.isFile() && sha.equals(firstLine(marker)) && (!verify || sha.equals(sha256(zip)))) {
            return;
        }
        String label = "mobile-ui".equals(name)
                ? Words.t("A felület frissítése", "Updating the interface")
                : Words.t("Játékadatok letöltése", "Downloading game data");
        download(base + spec.getString("url"), zip, sha, size, new AtomicLong(), label, size);
        // The old extracted directory is removed only after the new zip is in place, and the
        // marker is written last, so a failure before it forces a new download next time.
        deleteTree(new File(dataRoot, "mods/" + name));
        write(marker, sha);
    }

    /**
     * Reads the whole body into memory; used only for the release envelope.
     */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            return readAll(in);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(25_000);
        connection.setRequestProperty("User-Agent", "Metin2-Android-Updater");
        // Any status other than 200 disconnects and throws with the status and URL in the message.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " – " + url);
        }
        return connection;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until end of stream in 64 KiB chunks; the whole content ends up in memory.
        byte[] chunk = new byte[65_536];
        for (int read; (read = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    /** A fájl első sora levágva; null, ha a fájl nincs meg vagy nem olvasható. */
    private static String firstLine(File file) {
        // Callers rely on the difference: null for a missing or unreadable file, "" for an empty
        // one.
        if (!file.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException nonFatal) {
            return null;
        }
    }

    private static void write(File file, String content) throws IOException {
        File dir = file.getParentFile();
        // All callers pass files inside a directory, so getParentFile is non-null here; missing
        // parents are created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(Words.t("nem hozható létre: ", "cannot be created: ") + dir);
        }
        try (OutputStream out = replace(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /** Megnyitja írásra a fájlt; ha nem sikerül (pl. írásvédett), törli és újra létrehozza. */
    private static OutputStream replace(File file) throws IOException {
        try {
            return new FileOutputStream(file);
        } catch (IOException locked) {
            if (file.exists() && file.delete()) {
                return new FileOutputStream(file);
            }
            throw locked;
        }
    }

    /**
     * Compares the whole decoded file text with content exactly; any difference, even whitespace,
     * rewrites it.
     */
    private static void writeIfChanged(File file, String content) throws IOException {
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                if (new String(readAll(in), "UTF-8").equals(content)) {
                    return;
                }
            }
        }
        write(file, content);
    }

    /**
     * Streams the file in 128 KiB chunks and returns 64 lowercase hex digits.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] chunk = new byte[131_072];
        try (InputStream in = new FileInputStream(file)) {
            for (int read; (read = in.read(chunk)) != -1; ) {
                digest.update(chunk, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Two lowercase digits per byte, high nibble first; the mask undoes sign extension, so
            // (byte)0xAB >> 4 is -6, masked to 0xA, giving "ab". Comparisons with listed hashes
            // are case-sensitive, so they must be lowercase.
            out.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        }
        return out.toString();
    }

    static long megabytes(long bytes) {
        // Rounds to the nearest MiB by adding half a MiB first: 1572864 bytes → 2, 1048575 → 1,
        // 524287 → 0.
        return (bytes + (1 << 19)) / (1 << 20);
    }

    private static void deleteTree(File node) {
        // Depth-first: children go before their parent so directories are empty when deleted. A
        // missing node is a no-op, and failed deletes are ignored.
        File[] children = node.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        node.delete();
    }

    // ---------- játékadatok ----------------------------------------

    private static final class Item {

        final String name;
        final long size;
        final String sha;
        /**
         * A row is a JSON array of [name, size, sha256]; a short or mistyped row throws.
         */
        Item(JSONArray row) throws Exception {
            this.name = row.getString(0);
            this.size = row.getLong(1);
            this.sha = row.getString(2);
        }
    }

    /**
     * Szinkronizálja a {@code pack} könyvtárat: a hiányzó vagy eltérő méretű adatfájlokat párhuzamosan,
     * a belépőfájlokat utánuk tölti le, végül törli a félbemaradt és a már nem listázott fájlokat.
     */
    private void syncPack(String base, JSONObject manifest) throws Exception {
        // File names are appended directly to this root.
        String root = base + manifest.getString("base");
        File pack = new File(dataRoot, "pack");
        if (!pack.isDirectory() && !pack.mkdirs()) {
            throw new IOException(Words.t("nem hozható létre: ", "cannot be created: ") + pack);
        }
        JSONArray files = manifest.getJSONArray("files");
        Set<String> live = new HashSet<>();
        List<Item> missing = new ArrayList<>();
        long missingBytes = 0;
        for (int i = 0; i < files.length(); i++) {
            Item item = new Item(files.getJSONArray(i));
            // Only lowercase hex names ending in ".bin" are accepted; they come from the server
            // and become local paths, and the same pattern limits what the cleanup below deletes.
            if (!item.name.matches("[0-9a-f]+\\.bin")) {
                throw new IOException(Words.t("érvénytelen fájlnév az adatlistában", "invalid file name in the data list"));
            }
            live.add(item.name);
            File local = new File(pack, item.name);
            // Data files are checked only for presence and exact size; their hash is verified only
            // while downloading.
            if (!local.isFile() || local.length() != item.size) {
                missing.add(item);
                missingBytes += item.size;
            }
        }
        // A belépőfájlokat hash alapján is ellenőrizzük.
        List<Item> entry = new ArrayList<>();
        JSONArray names = manifest.getJSONArray("entry");
        for (int i = 0; i < names.length(); i++) {
            Item item = new Item(names.getJSONArray(i));
            // Only these two entry names are allowed; anything else aborts the sync.
            if (!item.name.equals("manifest.bin") && !item.name.equals("index.dev")) {
                throw new IOException(Words.t("érvénytelen belépőfájl az adatlistában", "invalid entry file in the data list"));
            }
            File local = new File(pack, item.name);
            // Entry files are fully re-hashed on every sync.
            if (!local.isFile() || local.length() != item.size || !item.sha.equals(sha256(local))) {
                entry.add(item);
                missingBytes += item.size;
            }
        }

        if (missingBytes > 0) {
            // A letöltendő mennyiségen felül 64 MB tartalékot kérünk.
            long free = pack.getUsableSpace();
            // Listed sizes plus a 64 MiB (67108864-byte) margin: 100 MiB to fetch needs 164 MiB
            // free, reported in rounded MiB.
            long needed = missingBytes + (64L << 20);
            if (free < needed) {
                throw new IOException(Words.t("Kevés a szabad hely: ", "Not enough free space: ") + megabytes(needed)
                        + Words.t(" MB kell, ", " MB needed, ") + megabytes(free) + Words.t(" MB van.", " MB free."));
            }

            final AtomicLong done = new AtomicLong();
            final long total = missingBytes;
            // The label reflects whether a complete earlier sync exists.
            final String label = new File(pack, "index.dev").isFile()
                    ? Words.t("A játék frissítése", "Updating the game")
                    : Words.t("A játék letöltése", "Downloading the game");
            ExecutorService pool = Executors.newFixedThreadPool(WORKERS);
            try {
                List<Future<?>> batch = new ArrayList<>();
                for (final Item item : missing) {
                    // All workers share done and total, so progress reports the combined bytes of
                    // every missing file.
                    batch.add(pool.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            download(root + item.name, new File(pack, item.name), item.sha, item.size, done, label, total);
                            return null;
                        }
                    }));
                }
                // Futures are awaited in submission order. The first failure raises the flag so
                // other workers stop at their next chunk, and the worker's own exception is
                // rethrown unwrapped.
                for (Future<?> task : batch) {
                    try {
                        task.get();
                    } catch (ExecutionException worker) {
                        cancelled = true;  // a többi letöltés is álljon le
                        Throwable cause = worker.getCause();
                        throw cause instanceof Exception ? (Exception) cause : new IOException(String.valueOf(cause));
                    }
                }
            } finally {
                // Interrupts any worker still running or sleeping between attempts.
                pool.shutdownNow();
            }
            // A belépőfájlok csak az adatfájlok után kerülnek a helyükre.
            for (Item item : entry) {
                download(root + item.name, new File(pack, item.name), item.sha, item.size, done, label, total);
            }
        }

        // Runs even when nothing was missing: removes every leftover .part file and each hex .bin
        // not listed now; entry files and other names stay.
        File[] children = pack.listFiles();
        if (children != null) {
            for (File child : children) {
                String name = child.getName();
                if (name.endsWith(".part") || (name.matches("[0-9a-f]+\\.bin") && !live.contains(name))) {
                    child.delete();
                }
            }
        }
    }

    // ---------- letöltés ----------------------------------------

    /**
     * Letölti a fájlt egy {@code .part} ideiglenes fájlba, ellenőrzi a SHA-256-ot, majd a célra nevezi át.
     * Hiba esetén legfeljebb {@link #TRIES} alkalommal próbálkozik, növekvő várakozással.
     */
    private void download(final String url, final File target, final String sha, final long size,
            final AtomicLong done, final String label, final long total) throws Exception {
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(Words.t("nem hozható létre: ", "cannot be created: ") + dir);
        }
        // The .part file sits beside the target, so the final rename stays inside one directory.
        File part = new File(dir, target.getName() + ".part");
        Exception lastError = null;
        for (int attempt = 1; attempt <= TRIES; attempt++) {
            if (cancelled) {
                throw new IOException(Words.t("megszakítva", "cancelled"));
            }
            // Counts this attempt's bytes so a failure subtracts exactly its share from the shared
            // counter: 3 MiB read before an error drops done by 3 MiB before the retry.
            long attemptBytes = 0;
            try {
                HttpURLConnection connection = open(url);
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(part)) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] chunk = new byte[131_072];
                    // Cancellation is checked once per 128 KiB chunk.
                    for (int read; (read = in.read(chunk)) != -1; ) {
                        if (cancelled) {
                            throw new IOException(Words.t("megszakítva", "cancelled"));
                        }
                        out.write(chunk, 0, read);
                        digest.update(chunk, 0, read);
                        attemptBytes += read;
                        progress.show(label, done.addAndGet(read), total);
                    }
                    // The hash is checked before the target is touched, so a corrupt download
                    // never replaces an existing file.
                    if (!sha.equals(hex(digest.digest()))) {
                        throw new IOException(Words.t("sérült letöltés", "corrupted download"));
                    }
                } finally {
                    connection.disconnect();
                }
                // Deletes first, then renames.
                if (target.exists() && !target.delete()) {
                    throw new IOException(Words.t("nem cserélhető: ", "cannot be replaced: ") + target);
                }
                if (!part.renameTo(target)) {
                    throw new IOException(Words.t("nem menthető: ", "cannot be saved: ") + target);
                }
                return;
            } catch (Exception attemptError) {
                lastError = attemptError;
            }
            // A sikertelen próbálkozás bájtjait levonjuk a haladásból.
            done.addAndGet(-attemptBytes);
            part.delete();
            if (cancelled) {
                break;
            }
            // Waits 800, 1600 and 2400 ms after attempts 1, 2 and 3.
            Thread.sleep(attempt * 800L);
        }
        // The message carries the target name and the last attempt's error.
        throw new IOException(Words.t("A letöltés nem sikerült (", "The download failed (") + target.getName() + "): "
                + (lastError == null ? Words.t("megszakítva", "cancelled") : lastError.getMessage()));
    }

}
