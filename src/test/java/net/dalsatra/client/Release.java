/*
 * Copies stubs/site into a temporary folder so a test can change it, adds files as manifest
 * entries with their size and SHA-256, and serves the copy with GameServer. The manifest is read
 * from the copy once, at construction, and held as a JSONObject that tests edit. serve writes it
 * back before the server starts, so edits made after serve are not served. serve also writes the
 * server's url into userdata/update-url.txt under the given root.
 */
package net.dalsatra.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import stubs.GameServer;

/** A copy of stubs/site that a test changes, served by the server stand-in on a free port. */
final class Release {

    final File folder;
    final JSONObject manifest;

    Release() throws Exception {
        Path site = new File("stubs/site").toPath();
        folder = Files.createTempDirectory("release").toFile();
        try (Stream<Path> files = Files.walk(site)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // Each path keeps its place relative to stubs/site; Files.walk lists a folder
                // before its contents, so every parent folder exists before a file is copied into
                // it.
                Path to = folder.toPath().resolve(site.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        // The manifest is read from the copy, so edits never touch stubs/site.
        manifest = new JSONObject(StartTest.read(file("client/android/manifest.json")));
    }

    File file(String path) {
        return new File(folder, path);
    }

    /** Puts the bytes at the path and returns the manifest entry for them: url, size and sha256. */
    JSONObject add(String path, byte[] bytes) throws Exception {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), bytes);
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 characters for SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        // The url is the path from the site root with a leading slash; the entry is only returned,
        // and the caller places it in the manifest.
        return new JSONObject().put("url", "/" + path).put("size", bytes.length).put("sha256", hex);
    }

    /** A zip with one text entry. */
    static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream finishes the archive before its bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Writes the manifest, starts the server and points the app's data root at it. */
    GameServer serve(File root) throws Exception {
        return serve(root, GameServer.key(new File("stubs/server/update-key.pk8")));
    }

    /** The same, signing with the key. */
    GameServer serve(File root, PrivateKey key) throws Exception {
        Files.write(file("client/android/manifest.json").toPath(), manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which server.url() then reports.
        GameServer server = new GameServer(folder, 0, key);
        StartTest.write(new File(root, "userdata/update-url.txt"), server.url() + "\n");
        return server;
    }
}
