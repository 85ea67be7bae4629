/*
 * The start: runs the app in Robolectric, the Android host here, as Android would. It grants the
 * manifest's permissions as an install does, starts the launcher activity from its launcher
 * intent (creating the service that it binds, through the tests' Host), prints the titles of the entries on the settings screen and of each dialog over it, and
 * writes a picture of the window and of each dialog into target/. Not a test: the README's start
 * command runs it.
 */
package com.zenderel.android.screenshotit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Application app = Host.app();
        Activity activity = Host.start(Global.METHOD);

        // The licence servers answer after a while, as servers do.
        for (int i = 0; i < 50 && ShadowDialog.getShownDialogs().size() < 2; i++)
        {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }

        System.out.println("Window: " + activity.getTitle());
        print(((PreferenceActivity)activity).getPreferenceScreen(), "  ");
        picture(activity.getWindow().getDecorView(), "target/start-window.png");

        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
        {
            System.out.println("Started: " + started);
        }

        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing())
            {
                n++;
                System.out.println("Dialog " + n + ": " + (dialog instanceof AlertDialog ?
                    shadowOf((AlertDialog)dialog).getTitle() + " - " + shadowOf((AlertDialog)dialog).getMessage() :
                    "(untitled " + dialog.getClass().getSimpleName() + ")"));
                picture(dialog.getWindow().getDecorView(), "target/start-dialog-" + n + ".png");
            }
        }
    }

    private static void print(PreferenceGroup group, String indent)
    {
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle() +
                (preference.getSummary() != null ? " (" + preference.getSummary() + ")" : ""));
            if (preference instanceof PreferenceGroup)
            {
                print((PreferenceGroup)preference, indent + "  ");
            }
        }
    }

    private static void picture(View view, String path) throws Exception
    {
        int w = view.getWidth() > 0 ? view.getWidth() : 480;
        int h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
