/*
 * Registers a persisted periodic job that needs any network and only logs when it runs. schedule
 * is the entry point, and the system scheduler calls the two service methods.
 */
package net.quamefen.social.androidplugin;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import net.quamefen.social.androidplugin.log.Logger;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class WakeUpJobService extends JobService {

    private static final int JOB_ID = 2000;
    private static final int ONE_MIN = 60 * 1000; // in ms



    public static void schedule(Context context) {
        Logger.log("WakeUpJobService", "schedule");
        ComponentName component = new ComponentName(context, WakeUpJobService.class);
        // Reusing one JOB_ID means each call replaces the earlier job instead of adding another.
        // Persisting across reboots needs the RECEIVE_BOOT_COMPLETED permission.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component)
                .setPersisted(true)//survive reboots
                .setPeriodic(ONE_MIN)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.log("WakeUpJobService", "onStartJob");
        //we don't need to run some job , just show we are working
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.log("WakeUpJobService", "onStopJob");
        // False asks the scheduler not to reschedule this run after it has been stopped.
        return false;
    }


}
