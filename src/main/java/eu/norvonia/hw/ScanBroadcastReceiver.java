/*
 * Reacts to a broadcast by starting NorvoNiaService in the foreground, on Android 8.0 (API 26) and
 * later only.
 */
package eu.norvonia.hw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScanBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NorvoNia", "ScanBroadcastReceiver received");
        // startForegroundService exists only from API 26; on older versions the broadcast is just
        // logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final Intent serviceIntent = new Intent(context, NorvoNiaService.class);
            context.startForegroundService(serviceIntent);
        }
    }
}
