/*
 * Watches one directory for newly created files and turns each one into a screenshot for cropping.
 * After a fixed wait, the new file is copied into the app's temp path and the original is deleted.
 * The copy is then flipped and rotated as the shared preferences ask, and a save counter is
 * bumped. Finally the Crop activity is opened on the result. All of this runs on the observer's
 * event thread, so the wait delays any later events.
 */
package com.zenderel.android.screenshotit.fileobservers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.FileObserver;

import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.activities.Crop;
import com.zenderel.util.FSUtil;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotFileObserver extends FileObserver {

	/**
	 * Wait, in milliseconds, before the new file is read, giving the writer time to finish.
	 */
	static final int TIMEOUT = 3000;

	private Context mContext;
	private String mPath;
	private SharedPreferences mPreferences;

	// set up the observer with the path and the types of events we want to
	// watch for --> in this case file creation
	public ScreenshotFileObserver(Context context, String path) {
		super(path, CREATE);
		mContext = context;
		mPreferences = context.getSharedPreferences(
				"screen_shot_it_preferences", Context.MODE_PRIVATE);
		mPath = path;
	}

	@Override
	public void onEvent(int event, String path) {

		// The path is relative to the watched directory and may be null, and the mask check drops
		// events other than CREATE.
		if (null == path || 0 == (event & CREATE)) {
			return;
		}

		try {
			// wait until file is created and write is finished
			Thread.sleep(TIMEOUT);

			// copy the file to the app's temp folder
			String rawScreenShotFile = "/data/data/com.zenderel.android.screenshotitfree/temp/screenshot.bmp";
			File screenShotFile = new File(mPath + "/" + path);
			if (null != screenShotFile) {
				FSUtil.copyFile(screenShotFile, new File(rawScreenShotFile));
				// delete the original file
				screenShotFile.delete();
			}

			crop(rawScreenShotFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips and rotates the raw screenshot as the preferences ask, bumps the save counter and
	 * opens it in Crop. ScreenShotCountdown hands its captures on here too.
	 */
	public void crop(String rawScreenShotFile) {
		try {
			if(mPreferences.getBoolean("flip_image", false)) {
				rotateBitmap(rawScreenShotFile, 180);
			}

			// This rotation is applied after the optional flip, so the two add up: a flip plus
			// "90" gives 270 degrees in total. A value that isn't a number throws here, and the
			// outer catch then skips the counter update and the Crop launch.
			int rotation = Integer.parseInt(mPreferences.getString("rotate_image", "0"));
			rotateBitmap(rawScreenShotFile, rotation);

			// save preferences
			int numTimesSaved = mPreferences.getInt("number_times_saved", 0);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("number_times_saved", numTimesSaved + 1);
			editor.commit();

			// open the screenshot in the crop activity
			Intent i = new Intent(mContext, Crop.class);
			i.setFlags(ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION()
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("image_path", rawScreenShotFile);
			i.putExtra("image_error", false);
			mContext.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes the file, builds a rotated copy through a Matrix, then replaces the file with that
	 * copy encoded as PNG at quality 100. An angle of 0 leaves the file untouched.
	 */
	private void rotateBitmap(String rawScreenShotFile, int angle) {
		if (angle != 0) {
			Bitmap bitmap = BitmapFactory.decodeFile(rawScreenShotFile);

			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			// The source bitmap is freed as soon as the rotated copy exists, keeping only one
			// decoded image in memory.
			bitmap.recycle();

			File f = new File(rawScreenShotFile);
			// The old file is removed before the stream opens, so the new file is written from
			// scratch.
			f.delete();

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(rawScreenShotFile);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (null != out) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			bmp.recycle();
		}
	}

}
