/*
 * Records microphone audio on a background worker that is driven through files in a "userdata"
 * folder. Another party writes a one-line command (start, stop or cancel) to voice-rec.cmd, and
 * the worker reads and deletes it on each loop. Progress is reported by writing "state
 * milliseconds level" to voice-rec.state.tmp and renaming it over voice-rec.state. Audio goes to
 * voice-rec.raw.tmp as an 8-byte header followed by 16-bit little-endian mono samples, and is
 * renamed to voice-rec.raw when kept. The activity must forward permission results, and pausing it
 * discards any recording in progress.
 */
package net.dalsatra.client;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

final class VoiceRecorder implements Runnable {

	private static final int REQUEST_CODE = 7421;
	/**
	 * Tried in this order, and the first rate with a positive minimum buffer and an initialized
	 * AudioRecord wins, so 16000 is preferred and 48000 is the last resort.
	 */
	private static final int[] RATES = { 16000, 22050, 44100, 8000, 48000 };
	/**
	 * A recording stops itself and is kept once samples reach rate times 31, for example 496000
	 * samples at 16000 Hz.
	 */
	private static final int MAX_SECONDS = 31;

	private final Activity activity;
	private final File folder;

	/**
	 * Volatile because the UI thread sets these flags while the worker reads them.
	 */
	private volatile boolean running;
	private volatile boolean paused;

	/** 0 = untouched, 1 = asking, 2 = granted, 3 = denied. */
	private volatile int permission;

	private Thread thread;

	/**
	 * Used by the worker thread, and reached by stop only after join has ended that thread.
	 */
	private AudioRecord record;
	private OutputStream out;
	private File temporary;
	private int rate;
	private long samples;
	private int level;
	private long lastWrite;
	private String state = "idle";

	VoiceRecorder(Activity a, File data) {
		activity = a;
		folder = new File(data, "userdata");
	}

	void start() {
		folder.mkdirs();
		// Removes leftovers so that a stale command or recording from an earlier run is not acted
		// on.
		new File(folder, "voice-rec.cmd").delete();
		new File(folder, "voice-rec.raw").delete();
		new File(folder, "voice-rec.raw.tmp").delete();
		writeState("idle");

		/* Create the voice-rec.on marker file. */
		try (FileOutputStream f = new FileOutputStream(new File(folder, "voice-rec.on"))) {}
		catch (IOException ignored) {}

		running = true;
		thread = new Thread(this, "voice-rec");
		thread.setDaemon(true);
		thread.start();
	}

	void stop() {
		running = false;

		if (thread != null) {
			thread.interrupt();
			// The worker may be inside pump: it ends first, so the recording is never released
			// under it.
			try { thread.join(); } catch (InterruptedException ignored) {}
		}

		// Once the join has returned, the worker is gone, so this runs on the caller's thread and
		// discards any unfinished recording.
		finish(false);
	}

	void onPause() {
		paused = true;
	}

	void onResume() {
		paused = false;
	}

	/**
	 * Result of the microphone permission request.
	 */
	void onPermissionResult(int request, int[] results) {
		if (request != REQUEST_CODE) {
			return;
		}

		// A null or empty results array counts as denied.
		boolean granted = results != null && results.length > 0
				&& results[0] == PackageManager.PERMISSION_GRANTED;

		// Only the value 1 blocks a new request, so a later start command may ask again after a
		// denial.
		permission = granted ? 2 : 3;
		writeState(granted ? "idle" : "denied");
	}

	@Override
	public void run() {
		while (running) {
			try {
				String command = readCommand();

				if (command != null) {
					handle(command);
				}

				if (record != null) {
					pump();
				}

				// Pausing the activity cancels a running recording and deletes its data.
				if (paused && record != null) {
					finish(false);
				}

				// Polls faster while recording so that reads keep up with the microphone buffer.
				Thread.sleep(record != null ? 8 : 30);
			}
			catch (InterruptedException e) {
				return;
			}
			catch (Exception e) {
				// The loop keeps running after an error, so a later start command can try again.
				fail();
			}
		}
	}

	private String readCommand() {
		File f = new File(folder, "voice-rec.cmd");

		if (!f.isFile()) {
			return null;
		}

		String line = null;

		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
			line = r.readLine();
		}
		catch (IOException ignored) {
		}

		// Deleted even if reading failed, so each command file is handled at most once; only its
		// first line is used.
		f.delete();

		return line == null ? null : line.trim();
	}

	private void handle(String command) {
		if (command.equals("start")) {
			begin();
		}
		else if (command.equals("stop")) {
			finish(true);
		}
		else if (command.equals("cancel")) {
			finish(false);
		}
	}

	private void begin() {
		if (record != null) {
			return;
		}

		// Without permission the start command is dropped rather than queued, so the caller must
		// send start again.
		if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			/* Already asking; wait for the answer. */
			if (permission == 1) {
				return;
			}

			permission = 1;
			writeState("asking");

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_CODE);
				}
			});

			return;
		}

		/* Open the microphone at the first rate it will take. */
		for (int candidate : RATES) {
			int minimum = AudioRecord.getMinBufferSize(candidate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			if (minimum <= 0) {
				continue;
			}

			try {
				// Buffer bytes are the larger of twice the minimum and candidate/5*2, which is 200
				// ms of 16-bit audio: 6400 bytes at 16000 Hz.
				AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.MIC, candidate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
						Math.max(minimum * 2, candidate / 5 * 2));

				if (r.getState() == AudioRecord.STATE_INITIALIZED) {
					record = r;
					rate = candidate;
					break;
				}

				r.release();
			}
			catch (Exception ignored) {
			}
		}

		if (record == null) {
			writeState("error");
			return;
		}

		try {
			temporary = new File(folder, "voice-rec.raw.tmp");
			out = new BufferedOutputStream(new FileOutputStream(temporary), 64 * 1024);

			/* Header: 'M', '2', 'P', '1', rate as four little-endian bytes. */
			out.write(new byte[] { 'M', '2', 'P', '1', (byte) rate, (byte) (rate >> 8), (byte) (rate >> 16), (byte) (rate >> 24) });

			samples = 0;
			level = 0;
			// A zero here makes the first pump write the state at once.
			lastWrite = 0;

			record.startRecording();

			writeState("recording");
		}
		catch (Exception e) {
			fail();
		}
	}

	private void pump() throws IOException {
		// At 16000 Hz this is 640 samples, or 1280 bytes once written.
		short[] buffer = new short[rate / 25];   /* 40 ms */

		int n = record.read(buffer, 0, buffer.length);

		// A negative read is an AudioRecord error code and ends the recording.
		if (n < 0) {
			fail();
			return;
		}

		if (n > 0) {
			byte[] bytes = new byte[n * 2];
			int peak = 0;

			for (int i = 0; i < n; i++) {
				short s = buffer[i];
				bytes[i * 2] = (byte) s;
				bytes[i * 2 + 1] = (byte) (s >> 8);

				peak = Math.max(peak, Math.abs(s));
			}

			out.write(bytes);

			samples += n;
			// A peak of 20000 maps to 100 and anything louder is clamped, so a peak of 5000 gives
			// 25.
			level = Math.min(100, peak * 100 / 20000);
		}

		long now = SystemClock.uptimeMillis();

		// Limits state file rewrites to about one every 60 ms.
		if (now - lastWrite >= 60) {
			lastWrite = now;
			writeState("recording");
		}

		if (samples >= (long) rate * MAX_SECONDS) {
			finish(true);
		}
	}

	private void finish(boolean keep) {
		// Even with nothing recording, cancel still removes a stale temporary file.
		if (record == null) {
			if (!keep) {
				new File(folder, "voice-rec.raw.tmp").delete();
			}

			return;
		}

		try { record.stop(); } catch (Exception ignored) {}
		try { record.release(); } catch (Exception ignored) {}
		record = null;

		try {
			if (out != null) {
				out.close();
			}
		}
		catch (IOException ignored) {
		}
		out = null;

		File last = new File(folder, "voice-rec.raw");

		// A recording with no samples is discarded even on stop. If the rename fails, the
		// temporary file is deleted rather than left behind.
		if (keep && temporary != null && samples > 0) {
			last.delete();

			if (!temporary.renameTo(last)) {
				temporary.delete();
			}
		} else if (temporary != null) {
			temporary.delete();
		}

		temporary = null;
		// Samples are not reset here, so the state still reports the last recording's length until
		// begin clears it.
		level = 0;

		writeState("idle");
	}

	private void fail() {
		try { if (record != null) record.release(); } catch (Exception ignored) {}
		record = null;

		try { if (out != null) out.close(); } catch (IOException ignored) {}
		out = null;

		if (temporary != null) {
			temporary.delete();
		}
		temporary = null;

		writeState("error");
	}

	private void writeState(String s) {
		state = s;

		// For example, 8000 samples at 16000 Hz gives 500 ms; before any recording the rate is 0
		// and this gives 0.
		long ms = rate > 0 ? samples * 1000 / rate : 0;

		File f = new File(folder, "voice-rec.state.tmp");

		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write((s + " " + ms + " " + level + "\n").getBytes("UTF-8"));
		}
		catch (IOException e) {
			return;
		}

		// The rename result is ignored, so a failed rename leaves the previous state file in
		// place.
		f.renameTo(new File(folder, "voice-rec.state"));
	}
}
