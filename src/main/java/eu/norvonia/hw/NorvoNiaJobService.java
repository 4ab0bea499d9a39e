/*
 * Queues work from callers such as the boot receiver and, when the job runs on Android O or later,
 * starts NorvoNiaService as a foreground service.
 */
package eu.norvonia.hw;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class NorvoNiaJobService  extends JobIntentService {

	/**
	 * JobIntentService requires every enqueue for this class to reuse this same job ID.
	 */
	public static final int JOB_ID = 1;

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, NorvoNiaJobService.class, JOB_ID, work);
	}
	
	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		// Below O the job does nothing, since the boot receiver starts the service directly there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Context context = getApplicationContext();
			Intent i = new Intent(context, NorvoNiaService.class);

			// NorvoNiaService must then call startForeground promptly, or the system stops it.
			context.startForegroundService(i);
		}
	}
}
