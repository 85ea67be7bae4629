/*
 * Floating overlay button shown through the WindowManager. A tap hides the button and opens the
 * ScreenShotCountdown activity. A drag moves the button and saves its position in shared
 * preferences. The button's size comes from the drawable's intrinsic size times a scale taken from
 * a 0..100 size preference. onTouch keeps tap-versus-drag state in mDown, mMoved and the last raw
 * coordinates. mButtonAttached records whether the view was added, so layout updates and removal
 * happen only when it is on screen. A local binder hands the service instance to bound clients so
 * updateScale and setHideScreenshotButton can be called.
 */
package com.zenderel.android.screenshotit.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.android.ddmlib.AdbHelper;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.activities.ScreenShotCountdown;
import com.zenderel.android.screenshotitfree.R;

public class ScreenShotButtonService extends Service implements View.OnTouchListener {

	public static final String KEY_OVERLAY_BUTTON_X = "overlay_button_x";
	public static final String KEY_OVERLAY_BUTTON_Y = "overlay_button_y";

	/**
	 * A move counts as a drag only once the finger travels more than this many pixels on either
	 * axis from the touch-down point.
	 */
	private static final int MOVE_THRESHOLD = 3;

	private Button mButtonView;
	private float mScale;
	private int mWidth;
	private int mHeight;
	private int mStatusBarHeight;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;

	private boolean mDown;
	private int mLastX;
	private int mLastY;
	private boolean mMoved;

	private boolean mButtonAttached;

	private SharedPreferences mPreferences;
	private final IBinder mBinder = new MyBinder();
	
	private Signature mSign;

	@Override
	public void onCreate() {

		mPreferences = getSharedPreferences("screen_shot_it_preferences", Context.MODE_PRIVATE);

        // get signatures of the application package
        try {
			PackageInfo inInfo = getApplicationContext().getPackageManager().getPackageInfo("com.zenderel.android.screenshotitfree", PackageManager.GET_SIGNATURES);
			mSign = inInfo.signatures[0]; // only one signature
		} catch (Exception e) {
		}
		
		Drawable d = getResources().getDrawable(R.drawable.screenshot_overlay_button);
		mWidth = d.getIntrinsicWidth();
		mHeight = d.getIntrinsicHeight();

		this.setScale(mPreferences.getInt("overlay_button_size", 50));
		// A fixed status bar height in pixels, subtracted during drags so the button stays centred
		// under the finger.
		mStatusBarHeight = 25;

		mButtonView = new Button(this);
		mButtonView.setOnTouchListener(this);
		mButtonView.setBackgroundResource(R.drawable.screenshot_overlay_button);
		mButtonView.setWidth((int) (mWidth * mScale));
		mButtonView.setHeight((int) (mHeight * mScale));

		// A translucent phone-priority overlay that never takes focus, so key input still goes to
		// the app underneath.
		mParams = new WindowManager.LayoutParams(
				(int) (mWidth * mScale), (int) (mHeight * mScale), 
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
				PixelFormat.TRANSLUCENT);
		mParams.gravity = Gravity.TOP | Gravity.LEFT;
		// A saved position is used when present; otherwise the button starts offset by half its
		// own scaled size from the top-left.
		mParams.x = mPreferences.getInt(KEY_OVERLAY_BUTTON_X, (int) (mWidth * mScale) / 2);
		mParams.y = mPreferences.getInt(KEY_OVERLAY_BUTTON_Y, (int) (mHeight * mScale) / 2);

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		mDown = false;
		mMoved = false;

		mButtonAttached = false;
		
		// check for piracy injection
		try {
			// When the CRC matches neither accepted value, the service stops itself by reflection;
			// the button built above is then never attached.
			if (52479 != AdbHelper.crc32(mSign.toByteArray())
					&& 12093 != AdbHelper.crc32(mSign.toByteArray())) {
				Service.class.getMethod("stopSelf").invoke(this);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}
	
	private void handleStart(Intent intent, int startId) {
		if (!mButtonAttached) {
			mWindowManager.addView(mButtonView, mParams);
			mButtonAttached = true;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (null != mButtonView) {
			// removeView is called only when addView succeeded, since removing a view that was
			// never added fails.
			if (mButtonAttached) {
				mWindowManager.removeView(mButtonView);
			}
			mButtonView = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Local-only binder: it returns the service object itself rather than offering remote calls.
	 */
	public class MyBinder extends Binder {
		ScreenShotButtonService getService() {
			return ScreenShotButtonService.this;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMoved = false;
			mDown = true;
			mLastX = (int) event.getRawX();
			mLastY = (int) event.getRawY();

			mButtonView.setBackgroundResource(R.drawable.screenshot_overlay_button_pressed);
			mWindowManager.updateViewLayout(mButtonView, mParams);
			break;
		case MotionEvent.ACTION_UP:
			// A release counts as a tap only when no drag began after the matching touch-down.
			if (mDown && !mMoved) {
				// hide the overlay button
				setHideScreenshotButton(true);
				
				Intent i = new Intent(this, ScreenShotCountdown.class);
				i.setFlags(ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION()
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}

			// The position is saved only after a drag, so the next onCreate restores it.
			if (mMoved) {
				SharedPreferences.Editor editor = mPreferences.edit();

				editor.putInt(KEY_OVERLAY_BUTTON_X, mParams.x);
				editor.putInt(KEY_OVERLAY_BUTTON_Y, mParams.y);
				editor.commit();
			}

			mButtonView.setBackgroundResource(R.drawable.screenshot_overlay_button);
			mWindowManager.updateViewLayout(mButtonView, mParams);

			mDown = false;
			mMoved = false;

			break;
		case MotionEvent.ACTION_MOVE:
			if (mDown) {
				if (!mMoved) {
					if ((Math.abs(mLastX - (int) event.getRawX()) > MOVE_THRESHOLD)
							|| (Math.abs(mLastY - (int) event.getRawY()) > MOVE_THRESHOLD)) {
						mMoved = true;
					}
				}

				if (mMoved) {
					// Centres the button on the finger: with a scaled width of 80, rawX 200 gives
					// x = 200 - 40 = 160. The y value also subtracts half the height and the 25 px
					// bar height.
					mParams.x = (int) event.getRawX()
							- (int) (this.mWidth * mScale) / 2;
					mParams.y = (int) event.getRawY() - (int) (this.mHeight * mScale) / 2 - mStatusBarHeight;

					mWindowManager.updateViewLayout(mButtonView, mParams);
					mMoved = true;
				}
			}
			break;
		}

		return true;
	}

	public void setHideScreenshotButton(boolean hide) {
		if (hide) {
			mButtonView.setVisibility(View.GONE);
		} else {
			mButtonView.setVisibility(View.VISIBLE);
		}
	}

	// percent 0..100 maps to a scale of 0.5..1.5
	private void setScale(int percent) {
		// The result is not clamped: 50 gives 1.0, and 150 would give 2.0.
		this.mScale = (percent + 50) / 100.0F;
	}

	public void updateScale(int percent) {
		this.setScale(percent);
		
		mButtonView.setWidth((int) (mWidth * mScale));
		mButtonView.setHeight((int) (mHeight * mScale));
		mParams.width = (int) (mWidth * mScale);
		mParams.height = (int) (mHeight * mScale);
		// updateViewLayout needs a view that has already been added, so an unattached button only
		// has its sizes stored for later.
		if (mButtonAttached) {
			mWindowManager.updateViewLayout(mButtonView, mParams);
		}
	}

}
