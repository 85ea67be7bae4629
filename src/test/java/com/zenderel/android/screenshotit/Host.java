package com.zenderel.android.screenshotit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenderel.android.screenshotit.activities.ScreenShotIt;
import com.zenderel.android.screenshotit.services.ScreenShotService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host's part that Android plays and Robolectric leaves to the tests: installing the app with
 * its manifest's permissions, creating the services that it starts and binds, and time passing.
 */
public class Host
{
    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the app afresh and starts it from its launcher intent, with that capture method. */
    public static ScreenShotIt start(int method) throws Exception
    {
        Global.METHOD = method;
        shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(
            app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        bind(ScreenShotService.class);
        return Robolectric.buildActivity(ScreenShotIt.class,
            app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
    }

    /** Creates the service, as Android does for the first start or bind, and serves its binder. */
    public static <T extends Service> T bind(Class<T> service)
    {
        T created = Robolectric.buildService(service).create().get();
        Intent intent = new Intent(app(), service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            created.onBind(intent));
        return created;
    }

    /** Runs the next activity of that class that the app started, as Android does with the intent. */
    public static <T extends Activity> T run(Class<T> activity)
    {
        Intent intent;
        do
        {
            intent = shadowOf(app()).getNextStartedActivity();
            org.junit.Assert.assertNotNull(activity.getName() + " was not started", intent);
        }
        while (intent.getComponent() == null || !activity.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    public static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static SharedPreferences prefs()
    {
        return app().getSharedPreferences(ScreenShotIt.PREFERENCES_NAME, 0);
    }

    public static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
