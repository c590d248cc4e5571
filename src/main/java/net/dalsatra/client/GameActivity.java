/*
 * Runs a native game client inside an Android activity and drives everything around it: a launcher
 * screen, updates, the unpacking of a bundled Python runtime, the surface, the keyboard and touch
 * input. onCreate builds the view stack and calls prepare, whose background thread runs the
 * Updater, may hand a new package to the installer, unpacks Python and loads an engine library.
 * startIfReady waits until both that work and a correctly sized surface are done before calling
 * nativeStart, and the watch runnable then polls the native side every 200 ms. State is shared
 * with the native client and with later runs through flag and marker files under dataRoot. Text
 * reaches the client through GameView's input connection and dispatchKeyEvent, which feed
 * nativeKey and nativeChar.
 */
package net.dalsatra.client;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hosts the native game client on a SurfaceView, together with the touch
 * controls, the launcher screen and the update installation.
 */
public final class GameActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Passed to LauncherView as the title it shows before the Updater reports a server name.
	 */
	private static final String BRAND = "Aurelon2";
	/**
	 * Limit handed to Updater.perfLines when it reads the performance lines of log.txt.
	 */
	private static final int PERF_TAIL = 24576;
	/**
	 * Request code for the notification permission; onRequestPermissionsResult matches it to start
	 * the Notifier again.
	 */
	private static final int NOTIFY_REQUEST = 1;

	static {
		// These run once, when the class is first used, so the Python runtime's libraries are in
		// the process before any instance or native call exists.
		System.loadLibrary("crypto_python");
		System.loadLibrary("ssl_python");
		System.loadLibrary("sqlite3_python");
		System.loadLibrary("python3.14");
	}

	/**
	 * True once an engine library is loaded. The native methods below have no code until then, so
	 * every caller checks this flag first. It is volatile because the prepare thread sets it and
	 * the UI thread reads it.
	 */
	static volatile boolean nativeReady;

	/* Which build is loaded: the downloaded one or the packed fallback. */
	private static String loadedEngine = "";

	/**
	 * Loads the downloaded engine by path; if it does not load, it is
	 * deleted and the one packed in the application is used.
	 */
	private static synchronized void loadEngine(File downloaded) {
		// Together with synchronized, this makes a second call do nothing, so only one engine is
		// ever loaded in the process.
		if (nativeReady) {
			return; /* already loaded */
		}
		if (downloaded != null) {
			try {
				// System.load needs an absolute path, unlike loadLibrary, which takes a bare
				// library name.
				System.load(downloaded.getAbsolutePath());
				nativeReady = true;
				loadedEngine = "downloaded";
				Log.i("Metin2", "engine: " + downloaded +
						" (" + downloaded.length() + " bytes)");
				return;
			} catch (Throwable e) {
				Log.e("Metin2",
						"engine: the downloaded build did not load, using " +
						"the packed one", e);
				// The failed file is removed so that the next start does not try it again and goes
				// straight to the packed build.
				downloaded.setWritable(true);
				downloaded.delete();
			}
		}
		// Reached when no downloaded build was given or it failed to load.
		System.loadLibrary("metin2client");
		nativeReady = true;
		loadedEngine = "packed";
		Log.i("Metin2", "engine: the one packed in the application");
	}

	/**
	 * Created while the activity is being built on the main thread, so everything posted to it
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private File dataRoot;
	private File pythonHome;
	private GameView view;
	private TextView status;

	private Updater updater;

	private boolean notifyAsked;
	private boolean perfAsked;

	/**
	 * The buffer size asked for with setFixedSize. It stays 0 until surfaceCreated sizes it, and
	 * surfaceChanged uses that 0 to mean the surface has not been sized yet.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	/** The logical client size derived from the real Surface. */
	private int renderWidth;
	private int renderHeight;

	/**
	 * These bounds go unchanged into SurfaceSizing.of, which picks the surface and client sizes
	 * from them.
	 */
	private static final int DESIGN_UI_WIDTH = 1360;
	private static final int MIN_UI_WIDTH = 1000;
	private static final int DEFAULT_UI_HEIGHT = 600;
	private static final int MAX_SURFACE_HEIGHT = 1080;
	/**
	 * Set in onCreate from the "uiHeight" intent extra, clamped to 400..1080.
	 */
	private int uiHeight = DEFAULT_UI_HEIGHT;
	/**
	 * Set when nativeStart is reached. onPause uses it to decide on the background service, and
	 * onDestroy uses it to decide whether to end the process.
	 */
	private boolean started;
	/**
	 * preparing blocks a second prepare while one runs. prepared is volatile because the prepare
	 * thread sets it and the UI thread reads it.
	 */
	private boolean preparing;
	private volatile boolean prepared;
	/**
	 * True only after RestartActivity was started without error; onDestroy then delays the process
	 * kill by 3 s.
	 */
	private boolean restarting;
	/**
	 * Volatile because the unpack loop on the prepare thread reads it to stop early.
	 */
	private volatile boolean destroyed;
	/**
	 * While true, a tap on the launcher retries prepare, and pending progress posts are dropped so
	 * they do not cover the failure text.
	 */
	private boolean updateFailed;
	private static final int MAX_SURFACE_PIXELS = 2_700_000;
	private LauncherView launcher;
	private TouchControls controls;
	private VoiceRecorder voice;
	private boolean surfaceReady;
	/**
	 * Written by the prepare thread and read by the runnable that postProgress posts, so each is
	 * volatile.
	 */
	private volatile long progressDone;
	private volatile long progressTotal;
	private boolean progressPosted;
	private volatile String progressLine = "";
	/**
	 * Read by GameView.onCheckIsTextEditor, so the soft keyboard treats the view as editable only
	 * while it is wanted.
	 */
	private boolean keyboardWanted;
	/**
	 * The bottom IME inset. It is updated only by the inset listener set on API 30 and later;
	 * below that it stays 0 and the view never slides.
	 */
	private int keyboardHeight;
	/* The Y the keyboard slide is anchored to while the keyboard is open;
	 * -1 when it is not set. */
	private float keyboardAnchor = -1;
	/* Y of the text field being edited, as reported by native; -1 when
	 * there is none. */
	private int textFieldY = -1;
	/* Time (uptimeMillis) and Y of the last tap; checked a little later
	 * to open the keyboard over a text field. */
	private long tapAt;
	private int tapY;

	/**
	 * Polls the native client on the UI thread. Each run posts itself again after 200 ms, unless
	 * the client stopped or the activity is destroyed; either case ends the loop.
	 */
	private final Runnable watch = new Runnable() {
		public void run() {
			if (destroyed) {
				return;
			}
			// Exit code 0 counts as a clean end: the run marker is removed so the next start does
			// not report this run as unclean. A restart.flag left by the client asks for a
			// relaunch before finishing. Any other code keeps the marker and shows the log path.
			if (!nativeIsRunning()) {
				int code = nativeExitCode();
				if (code == 0) {
					runMarker().delete();
					File restart = new File(
							dataRoot, "userdata/restart.flag");
					if (restart.delete()) {
						restart();
					}
					finish();
				} else {
					status.setVisibility(View.VISIBLE);
					status.setText(Words.t("A kliens leállt (kód: ", "The client stopped (code: ")
							+ code + Words.t("). Részletek: ", "). Details: ") +
							new File(dataRoot, "log.txt").getAbsolutePath());
				}
				return;
			}
			boolean inGame = nativeInGame();
			controls.setInGame(inGame);
			if (inGame) {
				askNotifications();
			}
			sendLogOnRequest();
			controls.setCovered(nativeControlsCovered());
			// The options are percentages scaled to fractions; a camera sensitivity of 150 becomes
			// 1.5.
			controls.setCameraSensitivity(
					nativeTouchOption(0) / 100f);
			controls.setOpacity(nativeTouchOption(1) / 100f);
			controls.setAutoAttack(nativeTouchOption(2) != 0);
			boolean text = nativeTextCapture();
			// Acts only on a change, so the input is not restarted every 200 ms. The anchor is
			// cleared so the next slide picks a new one.
			if (text != textCapture) {
				textCapture = text;
				keyboardAnchor = -1;
				setKeyboard(text);
			}
			int fy = nativeTextFieldY();
			// The edited field moved while the keyboard is open, so the slide is anchored again to
			// the new field.
			if (fy != textFieldY) {
				textFieldY = fy;
				if (keyboardHeight > 0) {
					keyboardAnchor = -1;
					slideForKeyboard();
				}
			}
			// A tap recorded by the controls is judged 250 ms later. The keyboard opens only when
			// text capture is on, the keyboard is closed and the tap lies within 24 of the field's
			// Y. With the field at 300, a tap at 320 (distance 20) opens it and a tap at 330 does
			// not.
			if (tapAt != 0 && SystemClock.uptimeMillis() - tapAt >= 250) {
				tapAt = 0;
				/* Open the keyboard if the tap landed near the text
				 * field being edited. */
				if (text && keyboardHeight == 0 && fy >= 0
						&& Math.abs(tapY - fy) <= 24) {
					setKeyboard(true);
				}
			}
			// Null means the client has nothing new for the clipboard.
			String copied = nativeTakeCopy();
			if (copied != null) {
				ClipboardManager clipboard = (ClipboardManager)
						getSystemService(CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(
						ClipData.newPlainText("Metin2", copied));
			}
			// The client asks for a page by writing its address as the first line of this file.
			File open = new File(dataRoot, "userdata/open-url.txt");
			if (open.isFile()) {
				String url = "";
				try (BufferedReader in =
						new BufferedReader(new FileReader(open))) {
					// An empty file gives a null line, which String.valueOf turns into "null";
					// that fails the prefix check below, so nothing opens.
					url = String.valueOf(in.readLine()).trim();
				} catch (IOException e) {
				}
				// Deleted before any page opens, so each request is handled once, even when the
				// read failed or the address is refused.
				open.delete();
				/* Only the game's own pages are opened. */
				if (url.startsWith("https://aurelon.example/")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
					} catch (Exception e) {
						/* no browser: no page */
					}
				}
			}
			handler.postDelayed(watch, 200);
		}
	};

	private boolean textCapture;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// This can be null when shared storage is not available. The views are still built below
		// so that fail() has a launcher to show its message on.
		dataRoot = getExternalFilesDir(null);
		pythonHome = new File(getFilesDir(), "python");
		if (dataRoot != null) {
			Words.init(dataRoot);
		}
		Notifier.opened(this);
		Notifier.start(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// An extra of 2000 becomes 1080, 100 becomes 400, and no extra gives 600.
		uiHeight = Math.max(400, Math.min(1080,
				getIntent().getIntExtra("uiHeight", DEFAULT_UI_HEIGHT)));
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		FrameLayout root = new FrameLayout(this);
		view = new GameView(this);
		view.getHolder().addCallback(this);
		root.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The scale factors turn view pixels into client pixels. A 1360-wide client on a 2720-wide
		// view gives 0.5, and 1 is used while the view has no size yet. offsetY hands over the
		// keyboard slide so touches can be corrected for it.
		controls = new TouchControls(this, new TouchControls.Host() {
			public float scaleX() {
				return view.getWidth() > 0
						? (float) renderWidth / view.getWidth() : 1f;
			}

			public float scaleY() {
				return view.getHeight() > 0
						? (float) renderHeight / view.getHeight() : 1f;
			}

			public float offsetY() {
				return view.getTranslationY();
			}

			public void keyboard() {
				setKeyboard(keyboardHeight == 0);
			}

			public void tapped(int y) {
				tapAt = SystemClock.uptimeMillis();
				tapY = y;
			}
		});
		if (Build.VERSION.SDK_INT >= 30) {
			/* The keyboard height comes from the insets. */
			getWindow().setDecorFitsSystemWindows(false);
			// Each inset change moves the view up or back down to match the keyboard.
			root.setOnApplyWindowInsetsListener((v, insets) -> {
				keyboardHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
				slideForKeyboard();
				return insets;
			});
		}
		// Later children draw on top: the controls over the game, the status line over them, and
		// the launcher panel above everything until it leaves.
		root.addView(controls, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		status = new TextView(this);
		status.setTextColor(0xFFE4BF75);
		status.setBackgroundColor(0xB0000000);
		status.setPadding(24, 12, 24, 12);
		root.addView(status, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		status.setVisibility(View.GONE);
		root.addView(buildUpdatePanel(), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		if (dataRoot == null) {
			fail(Words.t("Nincs elérhető alkalmazástárhely.", "No app storage is available."));
			return;
		}
		/* Java crashes are appended to java-crash.txt before the default
		 * handler runs. */
		final Thread.UncaughtExceptionHandler previous =
				Thread.getDefaultUncaughtExceptionHandler();
		// Appends the crash to a file that sendLogOfLastRun picks up at the next start, then hands
		// the crash to the earlier handler so the usual crash handling still happens.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			try (PrintWriter out = new PrintWriter(new FileWriter(
					new File(dataRoot, "java-crash.txt"), true))) {
				out.println(new Date() + " in " + thread.getName() + ":");
				e.printStackTrace(out);
			} catch (Exception ignored) {
			}
			if (previous != null) {
				previous.uncaughtException(thread, e);
			}
		});
		prepare();
	}

	private View buildUpdatePanel() {
		// Stays empty when the package info cannot be read, so the launcher then shows no version.
		String version = "";
		try {
			version = "v" + getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		launcher = new LauncherView(this, BRAND, version);
		launcher.setOnClickListener(v -> {
			if (updateFailed) {
				prepare();
			}
		});
		return launcher;
	}

	private void showProgress(String before, long done, long total) {
		launcher.setProgress(before, done, total);
	}

	/** Coalesces progress reports from the preparation thread so that
	 * the UI handler gets at most one update per 120 ms. */
	private void postProgress(final String before, final long done,
			final long total) {
		// The values are stored before the posted check so the one pending update shows the newest
		// report. Ten reports within 120 ms lead to one post that shows the tenth.
		progressLine = before;
		progressDone = done;
		progressTotal = total;
		synchronized (this) {
			if (progressPosted) {
				return;
			}
			progressPosted = true;
		}
		handler.postDelayed(() -> {
			synchronized (GameActivity.this) {
				progressPosted = false;
			}
			// Nothing is drawn after the activity is gone, and a late report does not overwrite
			// the failure text.
			if (destroyed || updateFailed) {
				return;
			}
			showProgress(progressLine, progressDone, progressTotal);
		}, 120);
	}

	/** Shows the failure on the launcher screen; a tap tries again. */
	private void fail(String text) {
		// Clearing preparing lets the retry tap start prepare again.
		updateFailed = true;
		preparing = false;
		launcher.setFailed(
				Words.t("Nem sikerült elindítani", "Could not start"),
				(text == null ? Words.t("ismeretlen hiba", "unknown error") : text) +
				Words.t("\n\nKoppints a képernyőre az újrapróbáláshoz.",
				"\n\nTap the screen to try again."));
	}

	/**
	 * Runs the update check, unpacks Python and loads the engine on a
	 * background thread, then starts the client once the surface is ready.
	 */
	private void prepare() {
		// prepare is called on the UI thread, from onCreate and from the launcher's retry tap.
		if (preparing || prepared) {
			return;
		}
		preparing = true;
		updateFailed = false;
		showProgress(Words.t("Indítás…", "Starting…"), 0, 0);
		// Kept in a field so that onDestroy can cancel a running update.
		updater = new Updater(this, dataRoot, this::postProgress);
		new Thread(() -> {
			try {
				Updater.Result r = updater.run();
				sendLogOfLastRun();
				if (r.name != null) {
					runOnUiThread(() -> launcher.setTitle(r.name));
				}
				if (r.state == Updater.READY) {
					runOnUiThread(() -> launcher.setNotes(r.notes));
				}
				// The client is not started here. preparing stays true, so the launcher ignores
				// taps until install or the installer's answer calls fail().
				if (r.state == Updater.NEW_APK) {
					install(r.apk);
					return;
				}
				// The game data must already be on the phone after the update step, whether it was
				// just downloaded or left from before.
				if (!new File(dataRoot, "pack/index.dev").isFile()) {
					throw new IOException(Words.t(
							"Hiányoznak a játékadatok, és nincs beállítva szerver, ahonnan letölthetők.",
							"The game data is missing, and no server is set to download it from."));
				}
				/* Offline: the server cannot be reached, start with the
				 * data already on the phone. */
				String before = r.state == Updater.OFFLINE
						? Words.t("A szerver nem érhető el – indítás a meglévő adatokkal…",
							"The server cannot be reached – starting with the data on the phone…")
						: Words.t("Előkészítés…", "Getting ready…");
				postProgress(before, 0, 0);
				unpackPython();
				// A null engine file means the packed build is used.
				loadEngine(r.engine);
				prepared = true;
				preparing = false;
				// If the surface became ready while the engine was loading, surfaceChanged could
				// not hand it over because nativeReady was false, so it is handed over here before
				// the start check.
				runOnUiThread(() -> {
					if (surfaceReady && !destroyed) {
						nativeSurface(view.getHolder().getSurface(),
								renderWidth, renderHeight);
					}
					startIfReady();
				});
			} catch (Exception e) {
				runOnUiThread(() -> fail(e.getMessage()));
			}
		}, "Metin2-prepare").start();
	}

	private File runMarker() {
		return new File(dataRoot, "run.marker");
	}

	/** If the last run did not end cleanly or Java crashed, sends its
	 * logs; otherwise sends the performance lines of the last run. */
	private void sendLogOfLastRun() {
		File javaCrash = new File(dataRoot, "java-crash.txt");
		// The run marker is created at each start and removed only on exit code 0, so its
		// presence, or a Java crash file, marks the last run as unclean.
		boolean unclean = runMarker().isFile() || javaCrash.isFile();
		if (!unclean) {
			sendPerfOfLastRun();
			return;
		}
		StringBuilder report = new StringBuilder();
		report.append(Updater.tail(new File(dataRoot, "log.txt"), "the run before", Updater.LOG_TAIL));
		report.append(Updater.tail(javaCrash, "Java", 16384));
		report.append(Updater.tail(
				new File(dataRoot, "notify.log"), "notifications", 12288));
		report.append(Updater.tail(
				new File(dataRoot, "surface.log"),
				"surface (the last lines may be of the new start)", 5120));
		// The log's fingerprint is taken now, before the report is sent, so this log is not sent
		// again as performance lines.
		Runnable forget = rememberLog();
		// Both files are removed before the send, so the same crash is reported at most once,
		// whatever happens to the upload.
		runMarker().delete();
		javaCrash.delete();
		try {
			Updater.sendLog(this, dataRoot, "unclean",
					report.toString().getBytes("UTF-8"), forget);
		} catch (Exception e) {
		}
	}

	private String logFingerprint() {
		File log = new File(dataRoot, "log.txt");
		// The length and modification time, joined by a space. An empty result means there is no
		// log, which makes rememberLog's action do nothing and sendPerfOfLastRun stop.
		return log.isFile() ? log.length() + " " + log.lastModified() : "";
	}

	/** Returns an action that records the current log file as sent. */
	private Runnable rememberLog() {
		// Taken when the action is built, not when it runs, so a log that grows in between is not
		// marked as sent.
		String fingerprint = logFingerprint();
		File state = new File(dataRoot, "userdata/perf-sent.txt");
		return () -> {
			if (fingerprint.isEmpty()) {
				return;
			}
			try {
				state.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(state)) {
					out.write(fingerprint.getBytes("UTF-8"));
				}
			} catch (Exception e) {
			}
		};
	}

	/** Sends the performance lines of the previous run once, and only when
	 * log uploads are switched on. */
	private void sendPerfOfLastRun() {
		// Runs at most once per activity instance.
		if (perfAsked) {
			return;
		}
		perfAsked = true;
		try {
			// This flag file is created by startIfReady, so nothing is sent until a client has
			// been started at least once.
			if (!new File(dataRoot, "userdata/log-upload.on").isFile()) {
				return;
			}
			String current = logFingerprint();
			if (current.isEmpty()) {
				return;
			}
			File state = new File(dataRoot, "userdata/perf-sent.txt");
			boolean alreadySent = false;
			if (state.isFile()) {
				try (
					BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(state), "UTF-8"))
				) {
					// The log counts as sent when the first line of perf-sent.txt equals its
					// current fingerprint.
					alreadySent = current.equals(reader.readLine());
				} catch (IOException ignored) {
				}
			}
			if (alreadySent) {
				return;
			}
			final Runnable forget = rememberLog();
			String perf = Updater.perfLines(
					new File(dataRoot, "log.txt"), PERF_TAIL);
			// A log with no performance lines is marked as sent so that it is not read again on
			// the next start.
			if (perf.isEmpty()) {
				forget.run();
				return;
			}
			Updater.sendLog(
				this, dataRoot, "perf", perf.getBytes("UTF-8"), forget);
		} catch (Throwable ignored) {
		}
	}

	/* Sends the logs when the player asked for it in game. */
	private void sendLogOnRequest() {
		// Called from watch every 200 ms; the client writes this flag when the player asks for the
		// logs.
		File flag = new File(dataRoot, "userdata/send-log.flag");
		if (!flag.isFile()) {
			return;
		}
		// Deleted first, so each request leads to one send.
		flag.delete();
		StringBuilder report = new StringBuilder();
		report.append(Updater.tail(new File(dataRoot, "log.txt"), "this run", Updater.LOG_TAIL));
		report.append(Updater.tail(new File(dataRoot, "log.1.txt"), "the run before", 49152));
		report.append(Updater.tail(new File(dataRoot, "notify.log"), "notifications", 12288));
		try {
			Updater.sendLog(this, dataRoot, "player",
					report.toString().getBytes("UTF-8"));
		} catch (Exception e) {
		}
	}

	private static final String ACTION_INSTALLED =
			"net.dalsatra.client.INSTALLED";

	/** Hands the downloaded package to the package installer; its answer
	 * comes back through {@link #onNewIntent}. */
	private void install(File apk) {
		// Runs on the prepare thread, and the steps are ordered: create a session, stream the
		// whole file into it as base.apk with its declared length, fsync, then commit.
		postProgress(Words.t(
				"Új verzió telepítése – erősítsd meg, majd nyisd meg újra a játékot.",
				"Installing the new version – confirm it, then open the game again."), 0, 0);
		try {
			PackageInstaller installer =
					getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams params =
					new PackageInstaller.SessionParams(
							PackageInstaller.SessionParams
									.MODE_FULL_INSTALL);
			params.setAppPackageName(getPackageName());
			params.setSize(apk.length());
			int id = installer.createSession(params);
			try (PackageInstaller.Session session = installer.openSession(id)) {
				try (InputStream in = new FileInputStream(apk);
						OutputStream out = session.openWrite(
								"base.apk", 0, apk.length())) {
					byte[] buffer = new byte[131072];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
					session.fsync(out);
				}
				// The installer's answer comes back to this activity with ACTION_INSTALLED, and
				// the session id as request code gives each session its own PendingIntent.
				Intent back = new Intent(this, GameActivity.class)
						.setAction(ACTION_INSTALLED);
				/* Mutable so that the installer can put its result into it. */
				PendingIntent result = PendingIntent.getActivity(this, id,
						back, PendingIntent.FLAG_UPDATE_CURRENT
								| (Build.VERSION.SDK_INT >= 31
								? PendingIntent.FLAG_MUTABLE
								: 0));
				session.commit(result.getIntentSender());
			} catch (Exception e) {
				// A session that could not be filled is dropped, so none is left behind.
				installer.abandonSession(id);
				// Rethrown so the outer catch reports the failure on the UI thread.
				throw e;
			}
		} catch (Exception e) {
			runOnUiThread(() -> fail(
					Words.t("A frissítés telepítése nem indítható: ",
						"The update cannot be installed: ")
					+ e.getMessage()));
		}
	}

	/** The installer's answer: starts the confirmation it asks for, or
	 * shows why the installation failed. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!ACTION_INSTALLED.equals(intent.getAction())) {
			return;
		}
		// A missing status is treated as a failure.
		int status = intent.getIntExtra(
				PackageInstaller.EXTRA_STATUS,
				PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			// The installer needs the user's confirmation, and this intent opens its screen.
			Intent consent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (consent != null) {
				startActivity(consent);
			}
		} else if (status != PackageInstaller.STATUS_SUCCESS) {
			String message = intent.getStringExtra(
					PackageInstaller.EXTRA_STATUS_MESSAGE);
			// Messages that mention a block or unknown sources get step-by-step settings
			// instructions instead of the raw message.
			if (message != null && (message.contains("blocked")
					|| message.contains("unknown source"))) {
				fail(Words.t("A telefon biztonsági beállítása letiltotta a " +
						"frissítést. Kapcsold ki egy időre: Beállítások → " +
						"Biztonság és adatvédelem → Automatikus blokkoló " +
						"(Auto Blocker), és engedélyezd az Aurelon2-nek az " +
						"ismeretlen alkalmazások telepítését; utána koppints " +
						"ide újra.",
						"Your phone's security setting blocked the update. " +
						"Turn it off for a moment: Settings → Security and " +
						"privacy → Auto Blocker, and allow Aurelon2 to " +
						"install unknown apps; then tap here again."));
				return;
			}
			fail(Words.t("A frissítés telepítése nem sikerült",
					"The update could not be installed") + (message == null ? "." : ": " + message));
		}
	}

	private void unpackPython() throws IOException {
		String hash;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				getAssets().open("python.sha256"), "US-ASCII"))) {
			// Only the first line of the asset is used; it must be exactly 64 lowercase hex
			// characters.
			hash = in.readLine();
		}
		if (hash == null || !hash.matches("[0-9a-f]{64}")) {
			throw new IOException(Words.t("hibás python.sha256", "bad python.sha256"));
		}
		// The marker is named after the first 16 characters of the hash. A new runtime package has
		// another hash, so its marker is missing and it gets unpacked.
		File marker = new File(pythonHome, ".complete-" + hash.substring(0, 16));
		if (marker.isFile()) {
			return; /* this package is already unpacked */
		}
		deleteTree(pythonHome); /* never unpack a new package over an old one */
		if (!pythonHome.mkdirs()) {
			throw new IOException(Words.t("nem hozható létre: ", "cannot be created: ") + pythonHome);
		}
		// The trailing separator matters. Without it, an entry that resolves to a sibling such as
		// ".../python2/x" would still start with ".../python".
		String prefix = pythonHome.getCanonicalPath() + File.separator;
		byte[] buffer = new byte[131072];
		try (ZipInputStream zip = new ZipInputStream(
				new BufferedInputStream(getAssets().open("python.zip")))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				// Checked per entry so that closing the activity stops a long unpack; the missing
				// marker then forces a full unpack next time.
				if (destroyed) {
					throw new IOException(Words.t("megszakítva", "cancelled"));
				}
				/* A ../ entry must not be able to escape the directory. */
				File out = new File(pythonHome, entry.getName());
				if (!out.getCanonicalPath().startsWith(prefix)) {
					throw new IOException(Words.t("érvénytelen útvonal a csomagban", "invalid path in the package"));
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				File parent = out.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException(Words.t("nem hozható létre: ", "cannot be created: ") + parent);
				}
				try (OutputStream file = new BufferedOutputStream(
						new FileOutputStream(out))) {
					for (int n; (n = zip.read(buffer)) != -1;) {
						file.write(buffer, 0, n);
					}
				}
			}
		}
		// The marker is created only after every entry is written, so an interrupted unpack is
		// redone from scratch at the next start.
		if (!marker.createNewFile()) {
			throw new IOException(Words.t("nem menthető az előkészítés állapota", "the state of the preparation cannot be saved"));
		}
	}

	private static void deleteTree(File file) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there;
		// failed deletes are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/**
	 * Writes the render size, windowed mode and the hardware cursor into
	 * metin2.cfg, keeping every other line of the file.
	 */
	private void writeDisplayConfig() throws IOException {
		File cfg = new File(dataRoot, "metin2.cfg");
		StringBuilder others = new StringBuilder();
		if (cfg.isFile()) {
			// ISO-8859-1 maps every byte to one char and back, so lines the code keeps are written
			// out unchanged.
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(cfg),
							"ISO-8859-1"))) {
				for (String line; (line = in.readLine()) != null;) {
					// The key is the first whitespace-separated word. "WIDTH 800" is dropped and
					// "WIDTHX 1" is kept; an empty line gives an empty key and is kept.
					String key = line.trim().split("\\s+", 2)[0];
					if (!key.equals("WIDTH") && !key.equals("HEIGHT")
							&& !key.equals("WINDOWED")
							&& !key.equals("SOFTWARE_CURSOR")) {
						others.append(line).append('\n');
					}
				}
			}
		}
		// The four managed keys go first, followed by the other lines in their old order.
		String ours = "WIDTH\t\t\t\t\t\t" + renderWidth + '\n'
				+ "HEIGHT\t\t\t\t\t\t" + renderHeight + '\n'
				+ "WINDOWED\t\t\t\t1" + '\n'
				+ "SOFTWARE_CURSOR\t\t\t0" + '\n'
				+ others;
		try (OutputStream out = new FileOutputStream(cfg)) {
			out.write(ours.getBytes("ISO-8859-1"));
		}
	}

	/** Starts the client once it is prepared and the surface is ready. */
	private void startIfReady() {
		// Called both when preparation ends and when the surface becomes ready, so whichever comes
		// last starts the client.
		if (destroyed || started || !prepared || !surfaceReady) {
			return;
		}
		// Set before the config is written and reset if that fails, so a later call can try again.
		started = true;
		try {
			writeDisplayConfig();
		} catch (IOException e) {
			started = false;
			fail(Words.t("A metin2.cfg nem írható: ", "metin2.cfg cannot be written: ") + e.getMessage());
			return;
		}
		status.setVisibility(View.GONE);
		launcher.leave();
		/* Removed on a clean exit; if it is still there at the next start,
		 * the last run did not end cleanly. */
		try {
			// The empty file itself is the signal; its content does not matter.
			new FileOutputStream(runMarker()).close();
		} catch (IOException ignored) {
		}
		try {
			File flag = new File(dataRoot, "userdata/log-upload.on");
			flag.getParentFile().mkdirs();
			new FileOutputStream(flag).close();
		} catch (IOException ignored) {
		}
		try {
			new FileOutputStream(
					new File(dataRoot, "userdata/restart.on")).close();
		} catch (IOException ignored) {
		}
		// A flag left from an earlier run is removed so that it cannot trigger a restart when this
		// run exits.
		new File(dataRoot, "userdata/restart.flag").delete();
		try {
			new FileOutputStream(
					new File(dataRoot, "userdata/open-url.on")).close();
		} catch (IOException ignored) {
		}
		if (voice == null) {
			voice = new VoiceRecorder(this, dataRoot);
			voice.start();
		}
		// The UI scale is the surface height over the client height; a 1080-tall surface with a
		// 600-tall client gives 1.8.
		if (!nativeStart(dataRoot.getAbsolutePath(),
				pythonHome.getAbsolutePath(), "",
				(float) surfaceHeight / renderHeight)) {
			status.setVisibility(View.VISIBLE);
			status.setText(Words.t(
					"A kliens már fut ebben a folyamatban; indítsd újra az alkalmazást.",
					"The client is already running in this process; start the app again."));
			// The watch loop is not started, so the message stays on screen.
			return;
		}
		handler.postDelayed(watch, 200);
	}

	public void surfaceCreated(SurfaceHolder h) {
		int width = view.getWidth();
		int height = view.getHeight();
		/* A test file may pretend a view size. */
		boolean mayTurn = true;
		// Holds width, height and a turn switch. A zero width or height keeps the real size, and a
		// non-zero third value stops an upright view from being taken as landscape.
		int[] pretended = SurfaceSizing.testFile(dataRoot);
		if (pretended != null) {
			if (pretended[0] > 0 && pretended[1] > 0) {
				width = pretended[0];
				height = pretended[1];
			}
			mayTurn = pretended[2] == 0;
		}
		if (width <= 0 || height <= 0) {
			// surfaceWidth stays 0, so surfaceChanged calls this method again.
			return; /* wait for surfaceChanged */
		}
		SurfaceSizing sizing = SurfaceSizing.of(width, height, uiHeight,
				mayTurn, DEFAULT_UI_HEIGHT, MAX_SURFACE_HEIGHT,
				MIN_UI_WIDTH, DESIGN_UI_WIDTH, MAX_SURFACE_PIXELS);
		surfaceWidth = sizing.surfaceWidth;
		surfaceHeight = sizing.surfaceHeight;
		renderWidth = sizing.renderWidth;
		renderHeight = sizing.renderHeight;
		surfaceNote("created: view " + width + "x" + height
				+ (pretended != null ? " (pretended)" : "")
				+ " -> surface " + surfaceWidth + "x" + surfaceHeight
				+ ", client " + renderWidth + "x" + renderHeight
				+ (sizing.turned
				? ", the view was upright: taken as landscape" : ""));
		// This makes the system send a surfaceChanged with exactly these dimensions, which is the
		// one that counts as ready.
		h.setFixedSize(surfaceWidth, surfaceHeight);
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
		/* Not sized yet: size it now and wait for the next change. */
		if (surfaceWidth == 0) {
			// The surface is sized now and not yet marked ready, because the change asked for by
			// setFixedSize is still to come.
			surfaceCreated(h);
			return;
		}
		/* Only the size asked for with setFixedSize counts as ready. */
		if (width != surfaceWidth || height != surfaceHeight) {
			return;
		}
		// Before the engine is loaded the surface cannot be handed over; prepare does it once the
		// engine is in.
		if (nativeReady) {
			nativeSurface(h.getSurface(), renderWidth, renderHeight);
		}
		surfaceReady = true;
		surfaceNote("ready: surface " + width + "x" + height
				+ ", client " + renderWidth + "x" + renderHeight
				+ ", view now " + view.getWidth() + "x" + view.getHeight());
		startIfReady();
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		surfaceReady = false;
		surfaceNote("destroyed");
		if (nativeReady) {
			// A null surface with zero size tells the client to let go of the old one.
			nativeSurface(null, 0, 0);
		}
	}

	/** Logs a surface event to logcat and to surface.log. */
	private void surfaceNote(String event) {
		try {
			SimpleDateFormat fmt =
					new SimpleDateFormat("MMdd HH:mm:ss.SSS", Locale.US);
			String line = fmt.format(new Date())
					+ " rot=" + getWindowManager().getDefaultDisplay()
							.getRotation() + ' ' + event;
			Log.i("Metin2Client", "surface " + line);
			if (dataRoot == null) {
				return;
			}
			File log = new File(dataRoot, "surface.log");
			// Once the file passes 16384 bytes it is removed and started over, which keeps it
			// small.
			if (log.length() > 16384) {
				log.delete();
			}
			try (FileWriter out = new FileWriter(log, true)) {
				out.write(line + '\n');
			}
		} catch (Throwable ignored) {
		}
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		// A code of 0 means the key is not mapped, and such keys go to the normal Android
		// handling.
		int code = Keys.fromAndroid(e.getKeyCode());
		if (code == 0 || !nativeReady) {
			return super.dispatchKeyEvent(e);
		}
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			nativeKey(code, true);
			int character = e.getUnicodeChar();
			/* 14, 28 and 15: the scan codes of backspace, return and tab */
			if (code == 14) {
				character = '\b';
			} else if (code == 28) {
				character = '\r';
			} else if (code == 15) {
				character = '\t';
			}
			// A character is sent only when the key produces one and Ctrl is not held, so Ctrl
			// shortcuts do not also type a letter.
			if (character > 0 && !e.isCtrlPressed()) {
				nativeChar(character);
			}
		} else if (e.getAction() == KeyEvent.ACTION_UP) {
			nativeKey(code, false);
		}
		// Every mapped key event is consumed, including actions other than down and up, which are
		// dropped.
		return true;
	}

	private void setKeyboard(boolean wanted) {
		InputMethodManager im = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
		// Set before restartInput, because the new input connection asks onCheckIsTextEditor,
		// which returns this value.
		keyboardWanted = wanted;
		view.requestFocus();
		/* The view's editor state changed: restart the input so the
		 * keyboard sees it. */
		im.restartInput(view);
		if (wanted) {
			im.showSoftInput(view, 0);
		} else {
			im.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/* The keyboard does not resize the game: the view is slid up so that
	 * the text field (or the last touch, or the middle) moves towards the
	 * middle of the part left visible, by at most the keyboard height. */
	private void slideForKeyboard() {
		if (view == null || controls == null) {
			return;
		}
		float offset;
		if (keyboardHeight > 0) {
			// Example: a view 1000 tall and a keyboard 400 tall give visible 600 and ideal 300. An
			// anchor at 700 gives 300 − 700 = −400, clamped to −400, so the view slides up by the
			// keyboard height. An anchor at 200 gives +100, clamped to 0, so the view does not
			// move.
			float visible = view.getHeight() - keyboardHeight;
			float ideal = visible * 0.5f;
			/* native reports the text field's Y in client pixels */
			int textY = (nativeReady ? nativeTextFieldY() : -1);
			float at;
			if (textY >= 0 && renderHeight > 0) {
				// Client pixels are scaled to view pixels; a field at 450 in a 600-tall client on
				// a 1200-tall view sits at 900.
				at = textY * ((float) view.getHeight() / renderHeight);
			} else if (controls.recentTouch(2500)) {
				// The current slide is taken off so that the touch is measured on the unmoved
				// view.
				at = controls.lastTouchY() - view.getTranslationY();
			} else {
				at = view.getHeight() * 0.5f;
			}
			// The anchor is kept while the keyboard stays open, so later touches do not keep
			// moving the view.
			if (keyboardAnchor < 0) {
				keyboardAnchor = at;
			}
			offset = Math.max(-keyboardHeight,
					Math.min(0, ideal - keyboardAnchor));
		} else {
			keyboardAnchor = -1; /* closed: the next opening will be new */
			offset = 0;
		}
		view.setTranslationY(offset);
	}

	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (!focused) {
			// The client and the touch controls are told that input stopped.
			if (nativeReady) {
				nativeFocusLost();
			}
			if (controls != null) {
				controls.release();
			}
		} else {
			// The same immersive flags as in onCreate are applied again each time the window gets
			// focus back.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	private void restart() {
		try {
			// RestartActivity gets this process id; its code is not shown here.
			startActivity(new Intent(this, RestartActivity.class)
					.putExtra(RestartActivity.PID, android.os.Process.myPid())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// Set only after startActivity returned without error.
			restarting = true;
		} catch (Exception e) {
			restarting = false;
		}
	}

	public void onRequestPermissionsResult(int code, String[] permissions,
			int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		if (voice != null) {
			// Every result goes to the voice recorder so it can handle its own requests.
			voice.onPermissionResult(code, results);
		}
		if (code == NOTIFY_REQUEST) {
			// The Notifier is started again once the player has answered, whether or not the
			// permission was granted.
			Notifier.start(this);
		}
	}

	/**
	 * Asks for the notification permission once, when the player is in
	 * game; a marker file remembers that it was asked.
	 */
	private void askNotifications() {
		if (notifyAsked) {
			return;
		}
		notifyAsked = true;
		if (Build.VERSION.SDK_INT < 33) {
			return; /* the run-time permission is only required from Android 13 */
		}
		// The marker file makes the request happen at most once across runs, not just once per
		// activity.
		File asked = new File(dataRoot, "userdata/notify-ask.done");
		if (asked.isFile()
				|| checkSelfPermission(
						Manifest.permission.POST_NOTIFICATIONS)
						== PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			// The marker is written before the request, so a player who refuses is not asked again
			// at a later start.
			asked.getParentFile().mkdirs();
			new FileOutputStream(asked).close();
		} catch (IOException ignored) {
		}
		requestPermissions(
				new String[] {Manifest.permission.POST_NOTIFICATIONS},
				NOTIFY_REQUEST);
	}

	protected void onPause() {
		super.onPause();
		if (voice != null) {
			voice.onPause();
		}
		// The background service runs only for a started client that is being paused, not one that
		// is closing; onResume stops it again.
		if (started && !isFinishing()) {
			BackgroundService.start(this);
		}
		Notifier.closed(this);
	}

	protected void onResume() {
		super.onResume();
		if (voice != null) {
			voice.onResume();
		}
		BackgroundService.stop(this);
		Notifier.opened(this);
	}

	protected void onDestroy() {
		// Set first so the watch loop, pending progress posts and the unpack loop all stop.
		destroyed = true;
		handler.removeCallbacks(watch);
		if (updater != null) {
			updater.cancel();
		}
		if (voice != null) {
			voice.stop();
			voice = null;
		}
		BackgroundService.stop(this);
		if (nativeReady) {
			// The client is closed before super.onDestroy and before any process kill.
			nativeClose();
		}
		super.onDestroy();
		/* Once the client was started, the process ends with the
		 * activity; when restarting, a little later. */
		if (started) {
			if (restarting) {
				// The 3000 ms delay gives the RestartActivity that was just started time before
				// this process is killed.
				handler.postDelayed(() ->
						android.os.Process.killProcess(
								android.os.Process.myPid()), 3000);
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	/**
	 * Returns false when a client is already running in this process, as the message in
	 * startIfReady says.
	 */
	static native boolean nativeStart(String root, String python, String home,
			float uiScale);

	static native void nativeStick(boolean active, float x, float y);

	static native void nativeControlPoints(int baseX, int baseY,
			int touchX, int touchY);

	static native int nativeControlsCovered();

	static native void nativePointer(int action, int x, int y);

	static native void nativeWheel(int delta);

	static native void nativeKey(int code, boolean down);

	static native void nativePaste(String text);

	static native boolean nativeTextCapture();
	static native void nativeFocusLost();
	/** Y of the text field being edited in client pixels, or -1. */
	static native int nativeTextFieldY();

	static native void nativeChar(int codePoint);
	/**
	 * Takes a null surface with size 0 when the surface is destroyed.
	 */
	static native void nativeSurface(Surface surface,
			int width, int height);
	/** Touch settings from the game: 0 camera sensitivity %, 1 opacity %,
	 * 2 automatic attack (non-zero when on). */
	static native int nativeTouchOption(int slot);
	static native boolean nativeInGame();

	static native boolean nativeOverUi();
	static native boolean nativeIsRunning();
	static native int nativeExitCode();
	static native String nativeTakeCopy();
	static native void nativeClose();

	/** The game's surface; it also takes the soft keyboard's input. */
	private final class GameView extends SurfaceView {
		GameView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		/**
		 * The keyboard treats the view as editable only while setKeyboard(true) is in effect.
		 */
		public boolean onCheckIsTextEditor() {
			return keyboardWanted;
		}

		public InputConnection onCreateInputConnection(EditorInfo info) {
			// Asks for plain text without suggestions, so keys arrive as committed text.
			info.inputType = InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			info.imeOptions = EditorInfo.IME_ACTION_DONE
					| EditorInfo.IME_FLAG_NO_FULLSCREEN
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			return new BaseInputConnection(this, false) {
				public boolean commitText(CharSequence text, int cursor) {
					type(text);
					return true;
				}

				public boolean deleteSurroundingText(int before, int after) {
					// Presses backspace at least once. A request to delete 0 chars still gives one
					// press, and 3 gives three.
					for (int i = 0; i < Math.max(1, before); i++) {
						tap(14, 8);
					}
					return true;
				}

				public boolean performEditorAction(int action) {
					// Any editor action, including done, presses return.
					tap(28, 13);
					return true;
				}

				public boolean sendKeyEvent(KeyEvent event) {
					// Key events from the keyboard go through the same mapping as hardware keys.
					return GameActivity.this.dispatchKeyEvent(event);
				}
			};
		}
	}

	/** Types committed text into the client; a newline presses return. */
	private static void type(CharSequence text) {
		if (!nativeReady) {
			return;
		}
		// Steps by code point, so a character made of two UTF-16 chars reaches the client as one
		// value.
		for (int i = 0; i < text.length(); ) {
			int ch = Character.codePointAt(text, i);
			i += Character.charCount(ch);
			if (ch == '\n') {
				tap(28, 13);
			} else if (ch >= 0x20 && ch != 0x7f) {
				nativeChar(ch);
			}
		}
	}

	/**
	 * Sends one full key press: down, the optional character, then up.
	 */
	private static void tap(int code, int character) {
		if (!nativeReady) {
			return;
		}
		nativeKey(code, true);
		if (character != 0) {
			nativeChar(character);
		}
		nativeKey(code, false);
	}

}
