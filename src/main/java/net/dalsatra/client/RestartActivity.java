package net.dalsatra.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Kills the process named by the PID extra, if any, starts a fresh
 * GameActivity in a new task and exits its own process.
 */
public final class RestartActivity extends Activity {

    static final String PID = "pid";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int pid = getIntent().getIntExtra(PID, -1);
        // A missing extra reads as -1, and any value of 0 or below kills nothing.
        if (pid > 0) {
            android.os.Process.killProcess(pid);
        }
        // CLEAR_TASK together with NEW_TASK removes the activities already in the task before
        // GameActivity starts.
        startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        // Ends this process right after the restart is requested.
        Runtime.getRuntime().exit(0);
    }
}
