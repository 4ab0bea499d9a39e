package eu.norvonia.hw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NorvoNia", "BootBroadcastReceiver received");
		
		// From Android O on, background startService is refused, so the job service starts
		// NorvoNiaService in the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NorvoNiaJobService.enqueueWork(context, new Intent());
		} else {
			Intent i = new Intent(context, NorvoNiaService.class);
			context.startService(i);
		}	
	}
}
