package com.zenderel.util;

import android.content.Context;
import android.os.Build;

import com.zenderel.android.screenshotit.ParametersReflector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system and shell helpers.
 */
public class FSUtil
{
    public static void copyFile(File source, File destination) throws IOException
    {
        copy(new FileInputStream(source), new FileOutputStream(destination));
    }

    /**
     * Returns true when the asset was written to the path.
     */
    public static boolean copyAsset(Context context, String asset, String path)
    {
        try
        {
            copy(context.getAssets().open(asset), new FileOutputStream(path));
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when su runs a command as uid 0.
     */
    public static boolean rootPermissions(Context context)
    {
        return exec("su", "id").contains("uid=0");
    }

    /**
     * A Samsung device on Android 4.0 (API 14 and 15), whose screenshot keys differ.
     */
    public static boolean isSamsungICS()
    {
        return ParametersReflector.MANUFACTURER().equalsIgnoreCase("samsung") &&
            (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15);
    }

    /**
     * Runs the command through the shell (sh or su) and returns what it printed, or "" when the
     * shell cannot be run.
     */
    public static String exec(String shell, String command)
    {
        try
        {
            Process process = Runtime.getRuntime().exec(shell);
            OutputStream in = process.getOutputStream();
            in.write((command + "\nexit\n").getBytes());
            in.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            process.waitFor();
            return out.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int read;

            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
