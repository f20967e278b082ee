/*
 * Handles the wakeup broadcast that AlarmService registers. It holds a partial wake lock for ten
 * seconds, which releases itself, while AlarmService is queued to process alarms.
 */
package jp.evnedor.netradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK
			,"RadiruAlarm"
		);
		wakeLock.acquire(10000);
		AlarmData.startService( context );
	}
}
