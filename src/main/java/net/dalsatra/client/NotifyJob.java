package net.dalsatra.client;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Scheduled job that refreshes the notifications on a worker thread.
 */
public final class NotifyJob extends JobService {

    private volatile Thread worker;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The refresh runs off the main thread. Returning true keeps the job open until
        // jobFinished is called.
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    Notifier.refresh(NotifyJob.this);
                } catch (Throwable t) {
                    // Nothing to report from a background refresh.
                }
                // This is reached even when the refresh throws. Passing false asks for no
                // reschedule.
                jobFinished(params, false);
            }
        }, "Imperion2-notify-job");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not retried. The worker thread is not interrupted
        // here.
        return false;
    }
}
