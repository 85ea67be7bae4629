/*
 * ScreenShotIt's binding to ScreenShotService: hands the settings' changes on to the service.
 */
package com.zenderel.android.screenshotit.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ScreenShotServiceConnection implements ServiceConnection {

	/**
	 * Null outside a live connection. Each update below is then dropped, so a settings change made
	 * before binding completes never reaches the service.
	 */
	private ScreenShotService mService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = ((ScreenShotService.MyBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void updatePinToStatusBar(boolean pin) {
		if (mService != null) {
			mService.updatePinToStatusBar(pin);
		}
	}

	/**
	 * The service keeps the delay and, if the notification is pinned, reposts it showing the new
	 * delay.
	 */
	public void updateDelay(int delay) {
		if (mService != null) {
			mService.updateDelay(delay);
		}
	}

	public void updateShakeListener(boolean shake) {
		if (mService != null) {
			mService.updateShakeListener(shake);
		}
	}

	/**
	 * The service turns 0..100 into a threshold: 50 gives 4 - 2.5 * 0.5 = 2.75 g.
	 */
	public void updateShakeListenerSensitivity(int sensitivity) {
		if (mService != null) {
			mService.updateShakeListenerSensitivity(sensitivity);
		}
	}
}
