package com.zenderel.android.screenshotit;

import android.os.Environment;

/**
 * State shared by the whole app.
 */
public class Global
{
    /**
     * The capture method. 0 is the root method, which the settings screen is reached with once
     * root is granted; NonRootMacMethod sets 5 (through adbd) or 6 (through the running helper).
     * Below 0 means none: only the system's own screenshots (ICS) can be cropped.
     */
    public static int METHOD = 0;

    /**
     * A folder beside the default screenshots folder under external storage.
     */
    public static final String DEBUG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() +
        "/data/com.zenderel.android.screenshotitfree/debug/";
}
