/*
 * Stand-in for the licence server's client library (androidlicenser), which is not served. No
 * licence server is reached: like a server it answers later on the main thread, and it always
 * refuses, whatever key is given.
 */
package com.androidlicenser.android.licenser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Licenser {

    private final LicenserResponseHandler mHandler;
    private final Handler mMainThread = new Handler(Looper.getMainLooper());

    public Licenser(Context context, LicenserResponseHandler handler, String deviceId) {
        mHandler = handler;
    }

    public void license() {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mHandler.licenseCheckResult(false, null);
            }
        });
    }

    public void createLicense(String activationCode) {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mHandler.createLicenseResult(false, false);
            }
        });
    }

    /** The developer's store is not rebuilt: nothing is bought here. */
    public void purchaseAppActivity() {
    }
}
