/*
 * Tests, under Robolectric, the settings activity ScreenShotIt and the setup screen
 * NonRootMacMethod by calling their own listeners, clicks and dialogs. Each test gets the activity
 * from Host.start with a method number: 0 shows the root screen and -1 shows the activation
 * screen. Preferences are looked up by key and changed or clicked through the listeners the
 * activity installs, which is what the change and saveFolder helpers do. Licence answers come in
 * real time, so the licence tests wait for them through alert. Global.METHOD is static and shared
 * between tests, so the last test sets it before it relies on it.
 */
package com.zenderel.android.screenshotit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.Host;
import com.zenderel.android.screenshotit.services.ScreenShotService;
import com.zenderel.android.screenshotitfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotItTest
{
    @Test
    public void startSetsUpFilesAndShowsTheRootSettings() throws Exception
    {
        ScreenShotIt activity = Host.start(0);

        // canExecute is false for a missing file, so these lines check both that each helper file
        // exists in the app's data folder and that its execute bit is set.
        assertTrue(new File("/data/data/com.zenderel.android.screenshotitfree/screenshot").canExecute());
        assertTrue(new File("/data/data/com.zenderel.android.screenshotitfree/screenshot2").canExecute());
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findPreference("take_screenshot"));
        assertNotNull(activity.findPreference("delay_category"));
        // With method 0 the activation category is left out. The test with method -1 checks the
        // opposite layout.
        assertNull(activity.findPreference("activate_category"));
        SharedPreferences prefs = activity.getPreferenceManager().getSharedPreferences();
        // The run counter defaults to 0, so a single start must leave it at 1.
        assertEquals(1, prefs.getInt(ScreenShotIt.KEY_NUMBER_TIMES_RUN, 0));
        assertEquals(ScreenShotService.class.getName(),
            shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The first start opens the tutorial with first_run set, and the stored first-run flag is
        // then false.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Tutorial1.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("first_run", false));
        assertFalse(prefs.getBoolean(ScreenShotIt.KEY_FIRST_RUN, true));
    }

    @Test
    public void summariesFollowTheirSettings() throws Exception
    {
        ScreenShotIt activity = Host.start(0);

        // The listener writes the summary: 10 becomes 10 seconds, while 0 shows the no_delay text
        // rather than 0 seconds.
        change(activity, "delay", "0");
        assertEquals(activity.getString(R.string.no_delay), activity.findPreference("delay").getSummary());
        change(activity, "delay", "10");
        assertEquals("10 seconds", activity.findPreference("delay").getSummary());
        change(activity, "rotate_image", "-90");
        assertEquals(activity.getString(R.string.counter_clockwise), activity.findPreference("rotate_image").getSummary());
        // The format value is shown in upper case, so jpg becomes JPG.
        change(activity, "image_format", "jpg");
        assertEquals("JPG", activity.findPreference("image_format").getSummary());
    }

    @Test
    public void saveFolderDialogSavesCreatesAndRefuses() throws Exception
    {
        ScreenShotIt activity = Host.start(0);
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();

        // A relative name gains a leading and a trailing slash, so pics becomes /pics/, and that
        // folder is created under external storage.
        saveFolder(activity, "pics");
        assertEquals("/pics/", activity.findPreference("save_directory").getSummary());
        assertTrue(new File(external + "/pics/").isDirectory());
        // An absolute name keeps its single leading slash, and the stored path equals the shown
        // summary.
        saveFolder(activity, "/my/shots");
        assertEquals("/my/shots/", activity.getPreferenceManager().getSharedPreferences()
            .getString(ScreenShotIt.KEY_SAVE_DIRECTORY_PATH, null));
        assertTrue(new File(external + "/my/shots/").isDirectory());

        // A plain file named blocker stops blocker/shots from being made. The save is refused, the
        // summary keeps /my/shots/, and an invalid-directory alert appears, yet saveFolder still
        // requires the dialog to close.
        assertTrue(new File(external + "/blocker").createNewFile());
        saveFolder(activity, "blocker/shots");
        assertEquals("/my/shots/", activity.findPreference("save_directory").getSummary());
        assertEquals(activity.getString(R.string.invalid_save_directory),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // An empty name comes out as the root, /.
        saveFolder(activity, "");
        assertEquals("/", activity.findPreference("save_directory").getSummary());
    }

    @Test
    public void licenceServersRefuseAKeyAndTheMarketButtonLeaves() throws Exception
    {
        ScreenShotIt activity = Host.start(0);
        // Removes the tutorial started by Host.start, so the next started activity read below is
        // the market intent.
        shadowOf(activity).clearNextStartedActivities();
        // After the activation-error answer, the licence is stored as expired and a license entry
        // is added to the screen.
        AlertDialog market = alert(activity, R.string.android_activation_error);
        assertTrue(activity.getPreferenceManager().getSharedPreferences()
            .getBoolean(ScreenShotIt.KEY_LICENSE_EXPIRED, false));
        assertNotNull(activity.findPreference("license"));

        // The key typed here is refused by the servers, which brings up the activation_error alert
        // for this activity.
        Dialog keyDialog = findKeyDialog();
        ((EditText)keyDialog.findViewById(R.id.license_key_text)).setText("ABCD-1234");
        keyDialog.findViewById(R.id.license_button).performClick();
        Host.idle(100);
        alert(activity, R.string.activation_error);

        // The positive button of the first alert opens the market page of the full package and
        // finishes the activity.
        market.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals("market://details?id=com.zenderel.android.screenshotitfull",
            shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheKeyDialogFinishesAndTheNextStartShowsExpiry() throws Exception
    {
        ScreenShotIt activity = Host.start(0);
        Host.idle(100);
        // Cancelling the key dialog finishes the activity. The preferences stay within the test,
        // so a second start with the same method shows license_message.
        findKeyDialog().cancel();
        Host.idle(100);
        assertTrue(activity.isFinishing());

        alert(Host.start(0), R.string.license_message);
    }

    @Test
    public void withoutAMethodTheSetUpFindsTheHelperAndOpensTheTutorial() throws Exception
    {
        // Method -1 hides take_screenshot, shows the activation button, and starts the setup
        // screen for a result with request code 0.
        ScreenShotIt activity = Host.start(-1);
        assertNull(activity.findPreference("take_screenshot"));
        assertNotNull(activity.findPreference("activate_screenshot_button"));
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, setup.requestCode);

        // Copies /bin/sleep under the name screenshot into a unique temporary folder and runs it
        // for 60 seconds. While it runs, pressing done must set Global.METHOD to 6.
        File helper = new File(System.getProperty("java.io.tmpdir"), "helper-" + System.nanoTime() + "/screenshot");
        helper.getParentFile().mkdirs();
        Files.copy(new File("/bin/sleep").toPath(), helper.toPath());
        helper.setExecutable(true);
        Process running = new ProcessBuilder(helper.getPath(), "60").start();
        try
        {
            // The setup screen is built from the exact intent the settings activity started, so
            // its result can go back through receiveResult.
            NonRootMacMethod nonRoot = Robolectric.buildActivity(NonRootMacMethod.class, setup.intent).setup().get();
            nonRoot.findViewById(R.id.done).performClick();
            assertTrue(nonRoot.isFinishing());
            assertEquals(6, Global.METHOD);
            Intent result = shadowOf(nonRoot).getResultIntent();
            shadowOf(activity).receiveResult(setup.intent, shadowOf(nonRoot).getResultCode(), result);
        }
        finally
        {
            // Killed in finally, so the sleep process does not outlive a failing assertion.
            running.destroy();
        }
        // Once the result is received, the tutorial opens with the chosen method in its method
        // extra.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Tutorial1.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(6, tutorial.getIntExtra("method", 0));
    }

    @Test
    public void setUpWithNothingRunningFailsAndPreviousCloses() throws Exception
    {
        // Global.METHOD may still hold 6 from another test, so it is reset. With no helper
        // running, done must leave it at -1, keep the screen open and show setup_failed.
        Global.METHOD = -1;
        NonRootMacMethod nonRoot = Robolectric.setupActivity(NonRootMacMethod.class);
        nonRoot.findViewById(R.id.done).performClick();
        assertFalse(nonRoot.isFinishing());
        assertEquals(-1, Global.METHOD);
        assertEquals(nonRoot.getString(R.string.setup_failed),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        nonRoot.findViewById(R.id.previous).performClick();
        assertTrue(nonRoot.isFinishing());
    }

    private static void change(ScreenShotIt activity, String key, String value)
    {
        ListPreference preference = (ListPreference)activity.findPreference(key);
        // The listener must accept the value before it is stored with setValue. A user's pick goes
        // through the same order: the listener first, then the stored value.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        preference.setValue(value);
    }

    private static void saveFolder(ScreenShotIt activity, String folder)
    {
        Preference preference = activity.findPreference("save_directory");
        // The refused folder case also runs through here, so every call requires the dialog to
        // close after save.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText)dialog.findViewById(R.id.save_directory_text)).setText(folder);
        dialog.findViewById(R.id.save_button).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Waits for the activity's alert with that message. Licence answers to the activities of
     * earlier tests can arrive meanwhile, so the latest dialog is not enough.
     */
    private static AlertDialog alert(ScreenShotIt activity, int message) throws InterruptedException
    {
        // Up to 50 rounds, each giving the main looper 10 ms and sleeping 100 ms of real time,
        // about five seconds in all.
        for (int i = 0; i < 50; i++)
        {
            Host.idle(10);
            for (Dialog dialog : ShadowDialog.getShownDialogs())
            {
                // A dialog's context wraps the activity that owns it, so the base context tells
                // this activity's dialogs apart. The message must equal the resource text exactly.
                if (dialog instanceof AlertDialog && dialog.isShowing() &&
                    ((ContextWrapper)dialog.getContext()).getBaseContext() == activity &&
                    activity.getString(message).equals(shadowOf((AlertDialog)dialog).getMessage().toString()))
                {
                    return (AlertDialog)dialog;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert: " + activity.getString(message));
    }

    private static Dialog findKeyDialog()
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // The key dialog is a custom dialog with no alert message, so it is found by its key
            // field. The first shown dialog that has that field is returned, even one that has
            // since closed.
            if (dialog.findViewById(R.id.license_key_text) != null)
            {
                return dialog;
            }
        }
        throw new AssertionError("no key dialog");
    }
}
