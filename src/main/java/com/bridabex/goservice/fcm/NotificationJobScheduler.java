/*
 * A JobService that only logs its creation and destruction; every started job is finished at once,
 * with no work done and no rescheduling.
 */
package com.bridabex.goservice.fcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class NotificationJobScheduler extends JobService {

    private static final String TAG = "JobScheduler";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "NotificationJobScheduler started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "NotificationJobScheduler destroyed");
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning false tells the system no work is still running; the jobFinished call before
        // it also requests no retry.
        jobFinished(jobParameters, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

}
