/*
 * Schedules one persisted job per notification type and, when the job fires, broadcasts an intent
 * to Notificator naming that type. scheduleNotification turns the type into a job id, and
 * sendNotification later turns the same id back into a type and a request code, so the three id
 * tables must stay in step. Sending needs a BillingManager. If none can be obtained at once,
 * onStartJob keeps the job running until a callback queued on BillingManager fires and finishes
 * it.
 */
package com.fenlerel.msdict.notifications;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.fenlerel.msdict.activation.BillingManager;


@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificatorJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Null when BillingManager has no instance and init fails, which sends control to the
        // waiting branch.
        BillingManager manager = getBillingManager(this);
        if (manager != null) {
            sendNotification(params, manager);
            // False tells JobScheduler the work is already complete, since the broadcast has been
            // sent synchronously.
            return false;
        } else {
            // wait until the manager is ready, then send the notification
            BillingManager.pendingCallbacks.add(new BillingManager.Callback() {
                @Override
                public void onInitialized() {
                    sendNotification(params, BillingManager.getInstance());
                    jobFinished(params, false);
                }
            });

            // True keeps the job alive, so the system holds it until jobFinished is called from
            // the queued callback.
            return true;
        }
    }

    /**
     * Job ids outside 1200–1204 fall back to None, the same type that 1200 maps to.
     */
    private static Notificator.NotificationType typeForJobId(int jobId) {
        switch (jobId) {
            case 1200:
                return Notificator.NotificationType.None;
            case 1201:
                return Notificator.NotificationType.WOTD;
            case 1202:
                return Notificator.NotificationType.Personal;
            case 1203:
                return Notificator.NotificationType.Bulk;
            case 1204:
                return Notificator.NotificationType.Trial;
        }
        return Notificator.NotificationType.None;
    }

    /**
     * Inverse of typeForJobId; a type with no case here gives -1.
     */
    private static int jobIdForType(Notificator.NotificationType type) {
        switch (type) {
            case None:
                return 1200;
            case WOTD:
                return 1201;
            case Personal:
                return 1202;
            case Bulk:
                return 1203;
            case Trial:
                return 1204;
        }

        return -1;
    }

    private BillingManager getBillingManager(Context context) {
        BillingManager manager = BillingManager.getInstance();
        if (manager == null) {
            try {
                // Any exception from init is swallowed, so the caller receives null instead of a
                // crash.
                BillingManager.init(context);
                manager = BillingManager.getInstance();
            } catch (Exception e) {

            }
        }

        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void scheduleNotification(Context context, int installDayIndex, long scheduledTime, Notificator.NotificationType type) {
        JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        long currentTime = System.currentTimeMillis();

        final int jobId = jobIdForType(type);
        ComponentName componentName = new ComponentName(context, NotificatorJobService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
        // Example: a scheduledTime ten minutes ahead gives a latency of 600000 ms and, on the next
        // line, a deadline of 900000 ms.
        builder.setMinimumLatency(scheduledTime - currentTime);
        // deadline = 5 minutes after the scheduled time
        builder.setOverrideDeadline(scheduledTime + 1000 * 60 * 5 - currentTime);
        // A persisted job survives a device reboot.
        builder.setPersisted(true);

        // do not schedule if already scheduled
        if (mJobScheduler.getPendingJob(jobId) == null) {
            // Because a pending job with the same id blocks scheduling, a second call for the same
            // type keeps the earlier time instead of moving it.
            JobInfo info = builder.build();
            if (info != null ) {
                mJobScheduler.schedule(info);
            }
        }
    }

    private void sendNotification(JobParameters params, BillingManager manager) {
        int jobId = params.getJobId();
        int requestCode = requestCodeForJobId(jobId);
        Notificator.NotificationType type = typeForJobId(jobId);

        int installDay;
        // manager can be null when the callback's getInstance() returns nothing, and the default
        // install day is then sent.
        if (manager != null)
            installDay = manager.getInstallDay();
        else
            installDay = BillingManager.getDefaultInstallDay();

        // Notificator receives the type as the intent action, with the install day and the request
        // code as extras.
        Intent notifyIntent = new Intent(this, Notificator.class);
        notifyIntent.setAction(type.toString());
        notifyIntent.putExtra("INSTALL_DAY", installDay);
        notifyIntent.putExtra("not_used_request_code", requestCode);

        sendBroadcast(notifyIntent);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // do not reschedule the job
        return false;
    }

    /**
     * Maps each known job id to the value sent in the not_used_request_code extra; unknown ids
     * give -1.
     */
    private static int requestCodeForJobId(int jobId) {
        switch (jobId) {

            case 1200:
                return 0;
            case 1201:
                return 1;
            case 1202:
                return 5;
            case 1203:
                return 2;
            case 1204:
                return 4;
        }
        return -1;
    }
}
