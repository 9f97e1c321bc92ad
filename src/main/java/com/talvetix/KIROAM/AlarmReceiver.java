/*
 * Wakes the device for a scheduled alarm: onReceive takes a CPU wake lock through the nested
 * AlarmWakeLock, then starts MainActivity with the play-now extra. The lock is one static shared
 * by this receiver and the caller of releaseCpuLock, so each acquire needs one release.
 */
package com.talvetix.KIROAM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Fires at the time set under More > Alarm. It wakes the CPU and opens MainActivity with
 * EXTRA_PLAY_NOW, which brings up Live Now playing the live stream. MainActivity releases the
 * wake lock ten seconds later.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmWakeLock.acquireCpuLock(context);
		
		Intent playIntent = new Intent(context, MainActivity.class);
		playIntent.putExtra(MainActivity.EXTRA_PLAY_NOW, true);
		// NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP hands
		// the intent to a MainActivity already on top instead of stacking a second one.
		playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(playIntent);
	}
	
	public static class AlarmWakeLock {
		private static PowerManager.WakeLock _cpuLock;
		
		static synchronized void acquireCpuLock(Context context) {
			// A second alarm while the lock is held neither makes nor acquires another lock, so
			// one release always frees it.
			if (_cpuLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				_cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
						AlarmReceiver.class.getSimpleName());
				_cpuLock.acquire();
			}
		}
		
		public static synchronized void releaseCpuLock() {
			if (_cpuLock != null) {
				_cpuLock.release();
				_cpuLock = null;
			}
		}
	}
}
