package net.dalsatra.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm entry. Re-sets the alarms after a boot or an update and runs a
 * tick otherwise, on a plain thread so the receiver returns quickly.
 */
public final class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent has no action, so it runs a tick.
        final String action = intent == null ? null : intent.getAction();
        // goAsync keeps the broadcast alive past onReceive. finish() is in finally, so it is
        // called even when the work throws.
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // After a boot or a package update the alarms are set again. Any other action
                    // runs a tick.
                    if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                        Notifier.rearm(context);
                    } else {
                        Notifier.tick(context);
                    }
                } catch (Throwable t) {
                    // Nothing to report from a background alarm.
                } finally {
                    if (pending != null) {
                        pending.finish();
                    }
                }
            }
        }, "Imperion2-notify-alarm").start();
    }
}
