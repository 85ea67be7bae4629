/*
 * onCreate binds the overlay button's service and posts a one-second tick on the main thread's
 * handler. When the count reaches zero, capture() runs the chosen helper through FSUtil.exec,
 * which writes the raw picture, and adjust() rewrites that picture with the capture options. A
 * readable picture goes to ScreenshotFileObserver.crop, anything else goes to Crop with the error
 * flag, and the activity finishes. onDestroy removes any pending tick and unbinds the connection.
 */
package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.fileobservers.ScreenshotFileObserver;
import com.zenderel.android.screenshotit.services.ScreenShotButtonService;
import com.zenderel.android.screenshotit.services.ScreenShotButtonServiceConnection;
import com.zenderel.android.screenshotitfree.R;
import com.zenderel.util.FSUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Counts down the delay setting, then captures the screen through one of the helpers that
 * ScreenShotIt.setupFileSystem copied, and opens the picture in Crop. The overlay button, hidden
 * by its tap, comes back after the capture when stick_overlay_button is on; otherwise its service
 * stops.
 */
public class ScreenShotCountdown extends Activity
{
    private static final String DATA_DIR = "/data/data/com.zenderel.android.screenshotitfree/";
    /**
     * The file is deleted before each capture, so a non-empty file here can only come from the
     * current helper run.
     */
    private static final String RAW_SCREENSHOT_FILE = DATA_DIR + "temp/screenshot.bmp";

    private SharedPreferences mPreferences;
    private TextView mCountdownText;
    private final Handler mHandler = new Handler();
    private int mSecondsLeft;
    private final ScreenShotButtonServiceConnection mButtonConnection =
        new ScreenShotButtonServiceConnection();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.countdown);
        mCountdownText = (TextView)findViewById(R.id.countdown_text);
        mPreferences = getSharedPreferences(ScreenShotIt.PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Reaches the overlay button only when its service is running.
        bindService(new Intent(this, ScreenShotButtonService.class), mButtonConnection, 0);

        // The delay is stored as text. "5" shows 5, 4, 3, 2 and 1 at one-second steps and captures
        // five seconds after the first tick, while "0" captures on the first run.
        mSecondsLeft = Integer.parseInt(mPreferences.getString(ScreenShotIt.KEY_DELAY, "5"));
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mSecondsLeft > 0)
                {
                    // The post-decrement shows the current value, then lowers it for the next
                    // tick.
                    mCountdownText.setText(Integer.toString(mSecondsLeft--));
                    mHandler.postDelayed(this, 1000);
                }
                else
                {
                    mCountdownText.setText("");
                    capture();
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops a pending tick, so capture() cannot run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        unbindService(mButtonConnection);
    }

    /**
     * The root methods run the helper through su, the non-root ones (5 and 6) through sh. The
     * method_3 setting takes the second helper.
     */
    private void capture()
    {
        String shell = Global.METHOD >= 5 ? "sh" : "su";
        String helper = DATA_DIR + (mPreferences.getBoolean(ScreenShotIt.KEY_METHOD_3, false) ?
            "screenshot2" : "screenshot");
        File raw = new File(RAW_SCREENSHOT_FILE);
        raw.delete();

        if (mPreferences.getBoolean(ScreenShotIt.KEY_SOUND, true))
        {
            new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        }
        // exec waits for the shell to exit and its output is not used; the written file is the
        // only result.
        FSUtil.exec(shell, helper + " " + RAW_SCREENSHOT_FILE);

        // Short-circuit: adjust() runs only on a non-empty file. A missing file has length 0, so a
        // helper that wrote nothing takes the error branch.
        if (raw.length() > 0 && adjust(raw))
        {
            new ScreenshotFileObserver(this, raw.getParent()).crop(RAW_SCREENSHOT_FILE);
        }
        else
        {
            Intent i = new Intent(this, Crop.class);
            // FLAG_ACTIVITY_NO_ANIMATION falls back to 0 where the platform lacks it, which adds
            // no flag.
            i.setFlags(ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION() | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(ScreenShotIt.KEY_IMAGE_PATH, RAW_SCREENSHOT_FILE);
            // image_error makes Crop skip decoding, report crop_error and close.
            i.putExtra("image_error", true);
            startActivity(i);
        }

        if (mPreferences.getBoolean(ScreenShotIt.KEY_STICK_OVERLAY_BUTTON, true))
        {
            // Before the connection completes, this call is dropped.
            mButtonConnection.setHideScreenshotButton(false);
        }
        else
        {
            stopService(new Intent(this, ScreenShotButtonService.class));
        }
        finish();
    }

    /**
     * Applies the capture options invert_colors and unblur (a sharpening filter) to the picture.
     * Returns false when it cannot be read.
     */
    private boolean adjust(File raw)
    {
        boolean invert = mPreferences.getBoolean(ScreenShotIt.KEY_INVERT_COLORS, false);
        boolean unblur = mPreferences.getBoolean(ScreenShotIt.KEY_UNBLUR, false);
        Bitmap bitmap = BitmapFactory.decodeFile(raw.getPath());

        if (bitmap == null)
        {
            return false;
        }
        if (!invert && !unblur)
        {
            return true;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] in = new int[w * h];
        bitmap.getPixels(in, 0, w, 0, 0, w, h);
        // The filter reads only from in, so sharpened pixels never feed their neighbours' sums;
        // out starts as a copy.
        int[] out = in.clone();

        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int p = in[y * w + x];

                // Edge pixels lack four neighbours and are not sharpened, though they are still
                // inverted.
                if (unblur && x > 0 && y > 0 && x < w - 1 && y < h - 1)
                {
                    int[] near = { in[y * w + x - 1], in[y * w + x + 1], in[(y - 1) * w + x], in[(y + 1) * w + x] };
                    // Alpha is kept as is; the loop rebuilds blue, green and red at shifts 0, 8
                    // and 16.
                    int sharp = p & 0xFF000000;

                    for (int shift = 0; shift < 24; shift += 8)
                    {
                        // Each channel becomes five times the centre minus its four neighbours,
                        // clamped to 0..255. A flat area keeps its value (5c - 4c = c), while a
                        // centre of 100 among neighbours of 80 becomes 500 - 320 = 180.
                        int c = 5 * ((p >> shift) & 0xFF);
                        for (int n : near)
                        {
                            c -= (n >> shift) & 0xFF;
                        }
                        sharp |= Math.max(0, Math.min(255, c)) << shift;
                    }
                    p = sharp;
                }
                // XOR with 0x00FFFFFF inverts red, green and blue and keeps alpha, so 0xFFFF0000
                // (red) becomes 0xFF00FFFF (cyan).
                out[y * w + x] = invert ? p ^ 0x00FFFFFF : p;
            }
        }

        Bitmap adjusted = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
        try
        {
            FileOutputStream stream = new FileOutputStream(raw);
            // The content is PNG even though the name ends in .bmp; BitmapFactory detects the
            // format from the content.
            adjusted.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        }
        catch (Exception e)
        {
            // A write failure is only logged, and the method still returns true.
            e.printStackTrace();
        }
        return true;
    }
}
