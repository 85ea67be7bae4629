/*
 * A binding to ScreenShotButtonService. Once connected it sends the
 * "screenshot_it_button_service_bound" broadcast, so the binder can push its changes.
 */
package com.zenderel.android.screenshotit.services;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ScreenShotButtonServiceConnection implements ServiceConnection {

	/**
	 * Null until connected and again after a disconnect. The forwarding methods check it, so calls
	 * made meanwhile are dropped, not queued.
	 */
	private ScreenShotButtonService mService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast holds only for a binder from ScreenShotButtonService's MyBinder.
		mService = ((ScreenShotButtonService.MyBinder) binder).getService();
		// The broadcast goes out after mService is set, through the service's context.
		mService.sendBroadcast(new Intent("screenshot_it_button_service_bound"));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void updateButtonScale(int scale) {
		if (mService != null) {
			mService.updateScale(scale);
		}
	}

	public void setHideScreenshotButton(boolean hide) {
		if (mService != null) {
			mService.setHideScreenshotButton(hide);
		}
	}
}
