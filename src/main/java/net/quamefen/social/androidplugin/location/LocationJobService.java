package net.quamefen.social.androidplugin.location;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.quamefen.social.androidplugin.log.Logger;

/**
 * One static LocationJob is shared by all service instances, so the last fix and send time carry
 * over between job runs in the same process.
 */
@TargetApi(Build.VERSION_CODES.O)
public class LocationJobService extends JobService {

	private static LocationJob locationJob = new LocationJob();

	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	public static void schedule(Context context) {

		locationJob.init(context);
		ComponentName componentName = new ComponentName(context, LocationJobService.class);
		// The requested period is LOCATION_SEND_INTERVAL (60 s). JobScheduler enforces its own
		// minimum period, so runs may be further apart.
		JobInfo jobInfo = new JobInfo.Builder(LocationJob.JOB_ID, componentName)
				.setPeriodic(LocationJob.LOCATION_SEND_INTERVAL)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build();

		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) {
			jobScheduler.schedule(jobInfo);
			Logger.log(LocationJob.TAG, "LocationJobService schedule");
		}
	}

	/**
	 * Cancels the periodic job and stops location updates in the shared LocationJob.
	 */
	public static void stopSchedule(Context context) {
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) {
			jobScheduler.cancel(LocationJob.JOB_ID);
		}
		locationJob.onDestroy();
		Logger.log(LocationJob.TAG, "LocationJobService stopSchedule");
	}

	@Override
	public boolean onStartJob(final JobParameters params) {
		Logger.log(LocationJob.TAG, "LocationJobService onStartJob");
		final Future<Boolean> sendFuture = locationJob.sendLocationByTimer();
		// Waits for the send off the main thread, so the job is still running when this returns.
		// jobFinished asks for a reschedule only when get throws.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Boolean sent = sendFuture.get();
					Logger.log(LocationJob.TAG, "LocationJobService onStartJob result " + sent);
					jobFinished(params, false);
				} catch (Exception e) {
					Logger.log(LocationJob.TAG, "LocationJobService onStartJob error", e);
					jobFinished(params, true);
				}
			}
		});
		return true;
	}

	@Override
	public boolean onStopJob(final JobParameters params) {
		Logger.log(LocationJob.TAG, "LocationJobService onStopJob");
		jobFinished(params, true);
		// Returning true asks the scheduler to retry the job.
		return true;
	}

	@Override
	public void onCreate() {
		Logger.log(LocationJob.TAG, "LocationJobService onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Logger.log(LocationJob.TAG, "LocationJobService onDestroy");
		executorService.shutdown();
		super.onDestroy();
	}
}
