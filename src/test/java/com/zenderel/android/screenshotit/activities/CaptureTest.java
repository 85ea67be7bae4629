/*
 * Drives the capture paths end to end under Robolectric, with Host standing in for the device: it
 * installs and starts the app, creates the services, and runs the activities the app starts.
 * screen() writes the picture a capture is expected to return, at the path in the
 * SCREENSHOTIT_SCREEN environment variable. Each test then checks the raw file, the intents sent
 * to Crop, the saved files or the toasts. The overlay button's service is made unbindable before
 * each test, so its connection never completes.
 */
package com.zenderel.android.screenshotit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.os.Environment;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenderel.android.screenshotit.Host;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.services.ICSScreenShotListenerService;
import com.zenderel.android.screenshotit.services.ScreenShotButtonService;
import com.zenderel.android.screenshotitfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest
{
    /**
     * The same path as ScreenShotCountdown's raw picture.
     */
    private static final String RAW = "/data/data/com.zenderel.android.screenshotitfree/temp/screenshot.bmp";

    @Before
    public void overlayButtonIsOff()
    {
        // With the bind refused, ScreenShotCountdown's button connection stays empty, and its
        // calls to the button are dropped.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), ScreenShotButtonService.class));
    }

    @Test
    public void takeScreenshotCountsDownThenOpensCropOnTheCapture() throws Exception
    {
        ScreenShotIt activity = Host.start(0);
        screen(40, 30, Color.RED);
        Preference take = activity.findPreference("take_screenshot");
        take.getOnPreferenceClickListener().onPreferenceClick(take);
        // Taking a screenshot closes the settings screen before the countdown opens.
        assertTrue(activity.isFinishing());

        ScreenShotCountdown countdown = Host.run(ScreenShotCountdown.class);
        // The first tick already ran during setup and showed the default delay.
        assertEquals("5", ((TextView)countdown.findViewById(R.id.countdown_text)).getText().toString());
        // Later ticks at 1 to 4 s show 4 down to 1, so at 3.5 s the countdown is still open; the
        // tick at 5 s captures and finishes it.
        Host.idle(3500);
        assertFalse(countdown.isFinishing());
        Host.idle(1500);
        assertTrue(countdown.isFinishing());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        Intent crop = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Crop.class.getName(), crop.getComponent().getClassName());
        // The default true makes a missing extra fail this check as well.
        assertFalse(crop.getBooleanExtra("image_error", true));
        Bitmap captured = BitmapFactory.decodeFile(crop.getStringExtra("image_path"));
        assertEquals(40, captured.getWidth());
        // No capture option is set, so the pixel keeps the screen's colour.
        assertEquals(Color.RED, captured.getPixel(5, 5));
        // The save count has risen once, although Crop itself has not run yet.
        assertEquals(1, Host.prefs().getInt(ScreenShotIt.KEY_NUMBER_TIMES_SAVED, 0));
    }

    @Test
    public void aMissingScreenGivesTheErrorInCrop() throws Exception
    {
        Host.start(0);
        // With the screen picture gone, the capture is expected to produce nothing readable, and
        // the countdown takes the error path.
        new File(System.getenv("SCREENSHOTIT_SCREEN")).delete();
        capture();

        Crop crop = Host.run(Crop.class);
        assertTrue(crop.getIntent().getBooleanExtra("image_error", false));
        assertTrue(crop.isFinishing());
        assertEquals(crop.getString(R.string.crop_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureOptionsTakeEffectWithTheSecondHelper() throws Exception
    {
        Host.start(0);
        // Removing the first helper proves that method_3 runs the second one, the only helper left
        // to write the picture.
        new File("/data/data/com.zenderel.android.screenshotitfree/screenshot").delete();
        Host.prefs().edit().putBoolean("method_3", true).putBoolean("invert_colors", true)
            .putString("rotate_image", "90").putBoolean("flip_image", true).commit();
        screen(40, 30, Color.RED);
        capture();

        Bitmap captured = BitmapFactory.decodeFile(RAW);
        // Rotating by 90 swaps the sides: a 40x30 screen comes back 30 wide and 40 high.
        assertEquals(30, captured.getWidth());
        assertEquals(40, captured.getHeight());
        // The screen is one colour, so rotation and flipping leave the pixel alone and only
        // inversion shows: red 0xFFFF0000 XOR 0x00FFFFFF gives cyan.
        assertEquals(Color.CYAN, captured.getPixel(5, 5));
    }

    @Test
    public void cropSavesTheDraggedFrameAsPng() throws Exception
    {
        Host.start(0);
        screen(40, 30, Color.BLUE);
        Crop crop = Robolectric.buildActivity(Crop.class, cropIntent()).setup().get();
        View view = ((ViewGroup)crop.findViewById(R.id.crop_frame)).getChildAt(0);
        // This is the same fit scale as CropView's, so the touches below land on known picture
        // pixels.
        float scale = Math.min(view.getWidth() / 40f, view.getHeight() / 30f);
        Host.touch(view, MotionEvent.ACTION_DOWN, 10 * scale, 5 * scale);
        // The half pixel keeps float rounding from truncating to 29 or 24, so the frame runs from
        // 10,5 to 30,25: 20 by 20.
        Host.touch(view, MotionEvent.ACTION_MOVE, 30.5f * scale, 25.5f * scale);
        Host.touch(view, MotionEvent.ACTION_UP, 30.5f * scale, 25.5f * scale);
        crop.findViewById(R.id.save_button).performClick();

        assertTrue(crop.isFinishing());
        File saved = onlyFile("/data/com.zenderel.android.screenshotitfree/screenshots/");
        assertTrue(saved.getName().endsWith(".png"));
        Bitmap part = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(20, part.getWidth());
        assertEquals(20, part.getHeight());
    }

    @Test
    public void withoutPreviewTheWholePictureIsSavedAsJpgAndEdited() throws Exception
    {
        Host.start(0);
        // With preview off, Crop saves and closes inside onCreate, so setup alone produces the
        // file.
        Host.prefs().edit().putBoolean("preview", false).putString("image_format", "jpg")
            .putString("save_directory_path", "/mine/").putBoolean("edit_after_save", true).commit();
        screen(40, 30, Color.GREEN);
        Crop crop = Robolectric.buildActivity(Crop.class, cropIntent()).setup().get();

        assertTrue(crop.isFinishing());
        File saved = onlyFile("/mine/");
        assertTrue(saved.getName().endsWith(".jpg"));
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        Intent edit = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent points at the same file that was saved.
        assertEquals(saved.getPath(), edit.getData().getPath());
    }

    @Test
    public void icsScreenshotsReachCrop() throws Exception
    {
        // Method -1 means no capture method, leaving only the system's own screenshots to crop.
        ScreenShotIt activity = Host.start(-1);
        // Pictures/Screenshots under the public storage folder, where the new screenshot is
        // written below.
        File folder = new File(ParametersReflector.getExternalStoragePublicDirectory(
            ParametersReflector.DIRECTORY_PICTURES()), "Screenshots");
        folder.mkdirs();
        // Robolectric's file observer, unlike Android's, fails on a folder that is not there.
        new File(folder.getParentFile(), "Pictures/Screenshots").mkdirs();
        // Clears earlier starts, so the next started service is the one the preference asks for.
        shadowOf(activity).clearStartedServices();
        Preference activate = activity.findPreference("activate_screenshot_button");
        activate.getOnPreferenceChangeListener().onPreferenceChange(activate, true);
        assertEquals(activity.getString(R.string.ics_screenshot_instructions),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(ICSScreenShotListenerService.class.getName(), start.getComponent().getClassName());
        ServiceController<ICSScreenShotListenerService> service =
            Robolectric.buildService(ICSScreenShotListenerService.class, start).create().startCommand(0, 1);
        // Only activities started after the new screenshot stay in the queue polled below.
        shadowOf(activity).clearNextStartedActivities();

        File shot = new File(folder, "shot.png");
        picture(shot, 40, 30, Color.RED);
        Intent crop = null;
        // The file observer reports off the main thread, so the test polls up to 100 times at 100
        // ms, ten seconds in all.
        for (int i = 0; i < 100 && crop == null; i++)
        {
            Thread.sleep(100);
            crop = shadowOf(Host.app()).getNextStartedActivity();
        }
        service.destroy();

        assertNotNull(crop);
        assertEquals(Crop.class.getName(), crop.getComponent().getClassName());
        assertEquals(RAW, crop.getStringExtra("image_path"));
        // The screenshot has been moved: it is gone from the folder, and the raw file holds its
        // 40-pixel width.
        assertFalse(shot.exists());
        assertEquals(40, BitmapFactory.decodeFile(RAW).getWidth());
        assertEquals(1, Host.prefs().getInt(ScreenShotIt.KEY_NUMBER_TIMES_SAVED, 0));
    }

    @Test
    public void tutorialTellsEachMethod()
    {
        // The two arrays pair by index: each method with the text it must show.
        int[] methods = { -1, 0, 5, 6 };
        int[] texts = { R.string.tutorial_ics, R.string.tutorial_root, R.string.tutorial_adbd, R.string.tutorial_helper };

        for (int i = 0; i < methods.length; i++)
        {
            Intent intent = new Intent(Host.app(), Tutorial1.class).putExtra("method", methods[i]);
            Tutorial1 tutorial = Robolectric.buildActivity(Tutorial1.class, intent).setup().get();
            assertEquals(tutorial.getString(texts[i]),
                ((TextView)tutorial.findViewById(R.id.tutorial_text)).getText().toString());
            tutorial.findViewById(R.id.done).performClick();
            assertTrue(tutorial.isFinishing());
        }
    }

    /** Runs a countdown without delay. */
    private static void capture()
    {
        // A delay of "0" makes the first tick capture at once.
        Host.prefs().edit().putString("delay", "0").commit();
        Robolectric.buildActivity(ScreenShotCountdown.class).setup();
        // 100 ms of idle time runs the posted tick, and with it the whole capture.
        Host.idle(100);
    }

    private static Intent cropIntent()
    {
        return new Intent(Host.app(), Crop.class).putExtra("image_path", System.getenv("SCREENSHOTIT_SCREEN"));
    }

    private static void screen(int width, int height, int color) throws Exception
    {
        picture(new File(System.getenv("SCREENSHOTIT_SCREEN")), width, height, color);
    }

    private static void picture(File file, int width, int height, int color) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static File onlyFile(String folder)
    {
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + folder).listFiles();
        // The folder must hold exactly one file, the one just saved.
        assertEquals(1, files.length);
        return files[0];
    }
}
