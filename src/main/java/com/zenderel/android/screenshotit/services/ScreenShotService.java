/*
 * Background service behind the settings that work outside the app: an ongoing notification whose
 * tap opens ScreenShotCountdown (pin_to_status_bar), and an accelerometer listener that opens it on
 * a shake stronger than shake_sensitivity allows (shake). The stored settings are applied when the
 * service is created and both are removed when it is destroyed. ScreenShotIt binds it through
 * ScreenShotServiceConnection; the static probes tell NonRootMacMethod what is running.
 */
package com.zenderel.android.screenshotit.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.activities.ScreenShotCountdown;
import com.zenderel.android.screenshotitfree.R;
import com.zenderel.util.FSUtil;

public class ScreenShotService extends Service implements SensorEventListener {

	private static final int NOTIFICATION_ID = 1;

	private final IBinder mBinder = new MyBinder();
	private SharedPreferences mPreferences;
	private NotificationManager mNotificationManager;
	private SensorManager mSensorManager;

	private boolean mPinned;
	private int mDelay;
	private boolean mShakeListening;
	/** The acceleration, in g, that a shake must pass. */
	private float mShakeThreshold;

	@Override
	public void onCreate() {
		mPreferences = getSharedPreferences("screen_shot_it_preferences", Context.MODE_PRIVATE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		mDelay = Integer.parseInt(mPreferences.getString("delay", "5"));
		updateShakeListenerSensitivity(mPreferences.getInt("shake_sensitivity", 50));
		updatePinToStatusBar(mPreferences.getBoolean("pin_to_status_bar", false));
		updateShakeListener(mPreferences.getBoolean("shake", false));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		updatePinToStatusBar(false);
		updateShakeListener(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MyBinder extends Binder {
		ScreenShotService getService() {
			return ScreenShotService.this;
		}
	}

	public void updatePinToStatusBar(boolean pin) {
		mPinned = pin;

		if (pin) {
			PendingIntent tap = PendingIntent.getActivity(this, 0, countdownIntent(),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			String text = getString(R.string.pinned_text) + " (" + mDelay + " " + getString(R.string.seconds) + ")";
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.screenshot_overlay_button)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(text)
					.setOngoing(true)
					.setContentIntent(tap)
					.build();
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		} else {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * The new delay, which the notification's tap counts down, is shown on the pinned notification.
	 */
	public void updateDelay(int delay) {
		mDelay = delay;

		if (mPinned) {
			updatePinToStatusBar(true);
		}
	}

	public void updateShakeListener(boolean shake) {
		if (shake && !mShakeListening) {
			mShakeListening = mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		} else if (!shake && mShakeListening) {
			mSensorManager.unregisterListener(this);
			mShakeListening = false;
		}
	}

	/**
	 * Sensitivity 0..100 maps to a threshold of 4g..1.5g: the more sensitive, the lighter the shake.
	 */
	public void updateShakeListenerSensitivity(int sensitivity) {
		mShakeThreshold = 4.0F - 2.5F * sensitivity / 100.0F;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;

		if (g > mShakeThreshold) {
			startActivity(countdownIntent());
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private Intent countdownIntent() {
		Intent i = new Intent(this, ScreenShotCountdown.class);
		i.setFlags(ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION() | Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	/**
	 * Whether a process named adbd shows in the process list read through the shell.
	 */
	public static boolean findAdbdAlreadyRunning(String shell) {
		return processRunning(shell, "adbd");
	}

	/**
	 * adbd's TCP port property read through the shell, "-1" when there is none.
	 */
	public static String findAdbdPort(String shell) {
		String port = FSUtil.exec(shell, "getprop service.adb.tcp.port").trim();
		return port.length() > 0 ? port : "-1";
	}

	/**
	 * Whether the helper, a process named screenshot, is running.
	 */
	public static boolean findScreenshotAlreadyRunning(String shell) {
		return processRunning(shell, "screenshot");
	}

	private static boolean processRunning(String shell, String name) {
		for (String line : FSUtil.exec(shell, "ps -A").split("\n")) {
			if (line.trim().endsWith(" " + name)) {
				return true;
			}
		}
		return false;
	}
}
