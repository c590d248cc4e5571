/*
 * Keeps the game process alive in the background by running as a foreground service that holds a
 * partial wakelock and shows an ongoing notification that reopens GameActivity. The static start
 * and stop methods set the volatile wanted flag and reach the live instance through the static
 * running reference. onStartCommand first moves the service to the foreground, then records itself
 * as running and takes the wakelock. If stop was called before the start command arrived, it ends
 * at once. Both end and onDestroy release the wakelock and null it, so whichever path runs first
 * leaves nothing held.
 */
package net.dalsatra.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service that keeps the game process running while the app is in the background.
 *
 * <p>While it runs it holds a partial wakelock and shows an ongoing notification that leads back
 * to the game.
 */
public final class BackgroundService extends Service {
    private static final String CHANNEL = "background";
    private static final int NOTIFICATION = 1;

    /** Whether the service should keep running. */
    private static volatile boolean wanted;
    /**
     * Set only after startForeground succeeds, and cleared in onDestroy only while it still points
     * to this instance, so an older instance being destroyed cannot clear a newer one.
     */
    private static BackgroundService running;

    private PowerManager.WakeLock wakeLock;

    /** Starts the service; if the OS refuses the start, the service is no longer wanted. */
    static void start(Context context) {
        wanted = true;
        try {
            Intent i = new Intent(context, BackgroundService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } catch (Exception ignored) {
            wanted = false;
        }
    }

    /** Stops the service and releases its wakelock. */
    static void stop(Context context) {
        wanted = false;
        // Read once into a local, so the null check and the end() call act on the same instance.
        BackgroundService s = running;
        if (s != null) {
            s.end();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // From API 34 the three-argument form passes the special-use foreground service
                // type.
                startForeground(NOTIFICATION, notification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION, notification());
            }
        } catch (Exception e) {
            // The OS refused to run the service in the foreground: give up.
            stopSelf();
            return START_NOT_STICKY;
        }
        running = this;
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Imperion2:background");
                // Without reference counting, one release frees the lock regardless of acquire
                // calls; the null check above also keeps repeated start commands from creating a
                // second lock.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
        // Stopped before the start arrived: end at once, and don't be recreated after a kill.
        if (!wanted) {
            end();
        }
        return START_NOT_STICKY;
    }

    private void end() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        // Removes the notification together with the foreground state; stopSelf then leads to
        // onDestroy, which finds wakeLock already null and only clears running.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification notification() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only when absent, so its name and settings take effect on
            // first creation only.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL,
                        Words.t("A játék a háttérben", "The game in the background"),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Intent open = new Intent(this, GameActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // FLAG_IMMUTABLE meets the explicit-mutability requirement of newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // getIdentifier returns 0 when no drawable named ic_stat_game exists, and the
        // application's own icon is then used as the small icon.
        int icon = getResources().getIdentifier("ic_stat_game", "drawable", getPackageName());
        if (icon == 0) {
            icon = getApplicationInfo().icon;
        }
        return b.setSmallIcon(icon)
                .setContentTitle("Imperion2")
                .setContentText(Words.t("A játék fut a háttérben – koppints a visszatéréshez.",
                        "The game is running in the background – tap to return."))
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }
}
