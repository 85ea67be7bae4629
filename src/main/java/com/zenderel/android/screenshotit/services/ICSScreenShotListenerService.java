/*
 * Background service that starts two file observers on Screenshots folders under the public
 * pictures directory, one at "/Screenshots" and one at "/Pictures/Screenshots". When the package
 * signature's CRC matches neither accepted value, it stops itself before creating them. A daemon
 * timer calls startWatching on both observers every five seconds, and each start command does the
 * same. onDestroy cancels the timer and stops both observers.
 */
package com.zenderel.android.screenshotit.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import com.android.ddmlib.AdbHelper;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.fileobservers.ScreenshotFileObserver;

import java.util.Timer;
import java.util.TimerTask;

//
// This class watches for screenshots by looking into the Screenshots folders
// under the public pictures directory.
//
public class ICSScreenShotListenerService extends Service {

	private ScreenshotFileObserver mScreenshotFileObserver1;
	private ScreenshotFileObserver mScreenshotFileObserver2;

	private TimerTask mTimerTask;
	private Timer mTimer;
	
	private Signature mSign;

	@Override
	public void onCreate() {
		
        // get signatures of the application package
        try {
			PackageInfo inInfo = getApplicationContext().getPackageManager().getPackageInfo("com.zenderel.android.screenshotitfree", PackageManager.GET_SIGNATURES);
			// Only the first signature is kept, and a failed lookup is ignored.
			mSign = inInfo.signatures[0]; // only one signature
		} catch (Exception e) {
		}

		// check for piracy injection
		try {
			// Either accepted CRC value lets creation go on; otherwise stopSelf is invoked by
			// reflection and the return skips creating the observers.
			if (52479 != AdbHelper.crc32(mSign.toByteArray())
					&& 12093 != AdbHelper.crc32(mSign.toByteArray())) {
				Service.class.getMethod("stopSelf").invoke(this);
				return;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		mScreenshotFileObserver1 = new ScreenshotFileObserver(this, ParametersReflector.getExternalStoragePublicDirectory(ParametersReflector.DIRECTORY_PICTURES()).getAbsolutePath() + "/Screenshots");
		mScreenshotFileObserver2 = new ScreenshotFileObserver(this, ParametersReflector.getExternalStoragePublicDirectory(ParametersReflector.DIRECTORY_PICTURES()).getAbsolutePath() + "/Pictures/Screenshots");
		
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mScreenshotFileObserver1.startWatching();
				mScreenshotFileObserver2.startWatching();				
			}
		};
		// Passing true makes the timer thread a daemon, so the timer alone does not keep the
		// process alive.
		mTimer = new Timer(true);
		// No delay, then a 5000 ms period, so watching is re-armed right away and again every five
		// seconds.
		mTimer.schedule(mTimerTask, 0, 5000); // restart watching every 5 secs
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Older platforms call onStart instead of onStartCommand, so both paths share handleStart.
		handleStart(intent, startId);
	}

	private void handleStart(Intent intent, int startId) {
		mScreenshotFileObserver1.startWatching();
		mScreenshotFileObserver2.startWatching();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is cancelled first so it does not start the observers again after they are
		// stopped.
		mTimer.cancel();
		mScreenshotFileObserver1.stopWatching();
		mScreenshotFileObserver2.stopWatching();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
