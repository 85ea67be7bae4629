/*
 * Each accessor looks a platform member up by name at run time and, on any exception from the
 * lookup or the call, falls back to a plain value, to a path built with the older storage call, or
 * to no action. field() is the shared lookup for static fields, and its callers cast what it
 * returns.
 */
package com.zenderel.android.screenshotit;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import java.io.File;

/**
 * Reaches platform members that older platforms lack by reflection, with a plain fallback where
 * a member is absent.
 */
public class ParametersReflector
{
    public static void setScrollbarFadingEnabled(View view, boolean fadeScrollbars)
    {
        try
        {
            // Any exception, an absent method included, is swallowed and leaves the view as it
            // was.
            View.class.getMethod("setScrollbarFadingEnabled", boolean.class).invoke(view, fadeScrollbars);
        }
        catch (Exception e)
        {
        }
    }

    public static String MANUFACTURER()
    {
        return (String)field(Build.class, "MANUFACTURER", "unknown");
    }

    public static int FLAG_ACTIVITY_NO_ANIMATION()
    {
        return (Integer)field(Intent.class, "FLAG_ACTIVITY_NO_ANIMATION", 0);
    }

    public static String DIRECTORY_PICTURES()
    {
        return (String)field(Environment.class, "DIRECTORY_PICTURES", "Pictures");
    }

    public static File getExternalStoragePublicDirectory(String type)
    {
        try
        {
            return (File)Environment.class.getMethod("getExternalStoragePublicDirectory", String.class)
                .invoke(null, type);
        }
        catch (Exception e)
        {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    private static Object field(Class<?> owner, String name, Object fallback)
    {
        try
        {
            // get(null) reads a static field; the fallback must have the field's type, or the
            // caller's cast fails.
            return owner.getField(name).get(null);
        }
        catch (Exception e)
        {
            return fallback;
        }
    }
}
