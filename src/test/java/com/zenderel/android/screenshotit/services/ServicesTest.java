/*
 * Tests, under Robolectric, what the app does beside its settings screen: the overlay button
 * service, the pinned notification, shake detection and the package-added receiver. The tests play
 * Android's part themselves. They bind services and call onStartCommand, fill ActivityManager's
 * running-service list, send touch events to the overlay view, and push sensor events and
 * broadcasts by hand. The overlay view is read back from the shadow window manager, whose last
 * view is taken as the button. Settings are either written through Host.prefs or passed to the
 * activity's listeners, which are the calls that make the app react.
 */
package com.zenderel.android.screenshotit.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenderel.android.screenshotit.Host;
import com.zenderel.android.screenshotit.activities.ScreenShotCountdown;
import com.zenderel.android.screenshotit.activities.ScreenShotIt;
import com.zenderel.android.screenshotitfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
    @Test
    public void toggleStartsAndStopsTheButtonAndItsTitleFollows() throws Exception
    {
        ScreenShotIt activity = Host.start(0);
        Preference toggle = activity.findPreference("toggle_screenshot_button");
        // Nothing is listed as running yet, so the entry offers to enable the button.
        assertEquals(activity.getString(R.string.enable_screenshot_button), toggle.getTitle());
        shadowOf(activity).clearStartedServices();
        // Enabling starts the button service and finishes the settings activity.
        toggle.getOnPreferenceClickListener().onPreferenceClick(toggle);
        assertEquals(ScreenShotButtonService.class.getName(),
            shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        ScreenShotButtonService service = Host.bind(ScreenShotButtonService.class);
        Intent start = new Intent(Host.app(), ScreenShotButtonService.class);
        int shown = views().size();
        // Two start commands add only one view, so a repeated start must not stack a second
        // button.
        service.onStartCommand(start, 0, 1);
        service.onStartCommand(start, 0, 2);
        assertEquals(shown + 1, views().size());
        // Robolectric lists no running services by itself, so running(true) reports the button
        // service for the next screen to see.
        running(true);

        // A new settings activity sees the service listed and offers to disable it. Clicking the
        // entry stops the service.
        ActivityController<ScreenShotIt> next = Robolectric.buildActivity(ScreenShotIt.class).setup();
        toggle = next.get().findPreference("toggle_screenshot_button");
        assertEquals(activity.getString(R.string.disable_screenshot_button), toggle.getTitle());
        toggle.getOnPreferenceClickListener().onPreferenceClick(toggle);
        assertEquals(ScreenShotButtonService.class.getName(),
            shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        running(false);
        // After the service is removed from the list, the title is only expected to change after a
        // pause and resume.
        next.pause().resume();
        assertEquals(activity.getString(R.string.enable_screenshot_button), toggle.getTitle());
    }

    @Test
    public void aTapHidesTheButtonUntilTheCaptureIsDone() throws Exception
    {
        Host.start(0);
        // Writes a delay of 0 so the countdown run below does not wait.
        Host.prefs().edit().putString("delay", "0").commit();
        View button = button(true);

        // Down and up at the same point is a tap. The button is gone during the capture and
        // visible again once the countdown has run and the looper idles.
        Host.touch(button, MotionEvent.ACTION_DOWN, 50, 50);
        Host.touch(button, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(View.GONE, button.getVisibility());
        Host.run(ScreenShotCountdown.class);
        Host.idle(100);
        assertEquals(View.VISIBLE, button.getVisibility());

        // With stick_overlay_button off, the capture ends by stopping the button service instead
        // of showing the button again.
        Host.prefs().edit().putBoolean("stick_overlay_button", false).commit();
        Host.touch(button, MotionEvent.ACTION_DOWN, 50, 50);
        Host.touch(button, MotionEvent.ACTION_UP, 50, 50);
        Host.run(ScreenShotCountdown.class);
        Host.idle(100);
        assertEquals(ScreenShotButtonService.class.getName(),
            shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aDragMovesTheButtonAndTheNextStartPutsItThere() throws Exception
    {
        View button = button(true);
        // half is half the button width. The stored X is the finger's x minus half, so a drag to x
        // 200 leaves the left edge at 200 - half and the button centred on the finger.
        int half = button.getLayoutParams().width / 2;
        Host.touch(button, MotionEvent.ACTION_DOWN, 50, 50);
        Host.touch(button, MotionEvent.ACTION_MOVE, 200, 300);
        Host.touch(button, MotionEvent.ACTION_UP, 200, 300);
        // A drag leaves the button visible, unlike a tap.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(200 - half, Host.prefs().getInt(ScreenShotButtonService.KEY_OVERLAY_BUTTON_X, 0));

        // A new start of the service places its view at the stored X and Y.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)button(false).getLayoutParams();
        assertEquals(200 - half, params.x);
        assertEquals(Host.prefs().getInt(ScreenShotButtonService.KEY_OVERLAY_BUTTON_Y, 0), params.y);
    }

    @Test
    public void sizeChangesResizeTheButton() throws Exception
    {
        ScreenShotIt activity = Host.start(0);
        View button = button(true);
        int width = button.getLayoutParams().width;

        // Sizes are relative to the starting width: 100 gives 3/2 of it and 0 gives 1/2, so a
        // width of 120 would become 180 or 60.
        resize(activity, 100);
        assertEquals(width * 3 / 2, button.getLayoutParams().width);
        resize(activity, 0);
        assertEquals(width / 2, button.getLayoutParams().width);
    }

    @Test
    public void pinnedNotificationOpensTheCountdownAndShowsTheDelay() throws Exception
    {
        ScreenShotIt activity = Host.start(0);
        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pinning posts an ongoing notification. The delay is changed after pinning, so the text
        // must refresh to show 3 seconds.
        change(activity, "pin_to_status_bar", true);
        change(activity, "delay", "3");

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(notification).getContentText().toString().contains("3 seconds"));
        assertEquals(ScreenShotCountdown.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        change(activity, "pin_to_status_bar", false);
        // Unpinning removes it, leaving no notifications.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void aShakeStrongerThanTheSensitivityAllowsOpensTheCountdown() throws Exception
    {
        SensorManager sensors = (SensorManager)Host.app().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no accelerometer by default, so one is added before the app can listen
        // to it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ScreenShotIt activity = Host.start(0);
        shadowOf(activity).clearNextStartedActivities();
        change(activity, "shake", true);

        // The force is given in multiples of g on the x axis. At the default sensitivity, 2 g does
        // not trigger and 3 g opens the countdown.
        shake(sensors, accelerometer, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shake(sensors, accelerometer, 3);
        assertEquals(ScreenShotCountdown.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Preference sensitivity = activity.findPreference("shake_sensitivity");
        // At sensitivity 100, even 2 g opens the countdown.
        sensitivity.getOnPreferenceChangeListener().onPreferenceChange(sensitivity, 100);
        shake(sensors, accelerometer, 2);
        assertEquals(ScreenShotCountdown.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        change(activity, "shake", false);
        // Turning shake off unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void addingTheFullPackageStopsTheService()
    {
        // The free package's own install stops nothing. Only the full package's install stops
        // ScreenShotService.
        added("com.zenderel.android.screenshotitfree");
        assertNull(shadowOf(Host.app()).getNextStoppedService());
        added("com.zenderel.android.screenshotitfull");
        assertEquals(ScreenShotService.class.getName(),
            shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    /** Starts the button service as Android does, and returns its button. */
    private static View button(boolean running)
    {
        // Each call binds and sends one start command, then sets the running list as asked. The
        // newest window view is returned as the button.
        ScreenShotButtonService service = Host.bind(ScreenShotButtonService.class);
        service.onStartCommand(new Intent(Host.app(), ScreenShotButtonService.class), 0, 1);
        running(running);
        java.util.List<View> views = views();
        return views.get(views.size() - 1);
    }

    private static java.util.List<View> views()
    {
        WindowManager windows = (WindowManager)Host.app().getSystemService(Context.WINDOW_SERVICE);
        // getViews keeps views in the order they were added, which is what lets button() take the
        // last one.
        return ((ShadowWindowManagerImpl)Shadow.extract(windows)).getViews();
    }

    /** What ActivityManager tells of the button service. */
    private static void running(boolean running)
    {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(Host.app(), ScreenShotButtonService.class);
        // Replaces the list with only this service or with nothing, so any earlier call is
        // overwritten.
        shadowOf((ActivityManager)Host.app().getSystemService(Context.ACTIVITY_SERVICE))
            .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    private static void resize(ScreenShotIt activity, int size)
    {
        // The value is stored before the listener runs, so reading the preference gives the new
        // size. Idling then lets the main looper apply the resize.
        Host.prefs().edit().putInt("overlay_button_size", size).commit();
        Preference preference = activity.findPreference("overlay_button_size");
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, size);
        Host.idle(100);
    }

    private static void change(ScreenShotIt activity, String key, Object value)
    {
        Preference preference = activity.findPreference(key);
        // Unlike ScreenShotItTest's change, this neither requires the listener to accept the value
        // nor stores it.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static void shake(SensorManager sensors, Sensor accelerometer, float g)
    {
        // Values are x, y and z in m/s², with the whole force on x. For example, g = 3 gives about
        // 29.4.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(new float[] { g * SensorManager.GRAVITY_EARTH, 0, 0 }).build());
    }

    /**
     * Delivers the broadcast to the receivers that the manifest registers for it, as Android does
     * (Robolectric leaves out their filters' data).
     */
    private static void added(String pkg)
    {
        // The package name travels in the data URI, which is the only thing that tells the free
        // install apart from the full one.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers())
        {
            // Only the action is matched, so every receiver registered for PACKAGE_ADDED gets the
            // intent.
            if (wrapper.intentFilter.hasAction(intent.getAction()))
            {
                wrapper.broadcastReceiver.onReceive(Host.app(), intent);
            }
        }
    }
}
