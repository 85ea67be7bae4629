/*
 * Stand-in for the market licensing library, which is not served under this name. No market
 * licence server is reached: like a server it answers later on the main thread, and it always
 * refuses.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    public LicenseChecker(Context context) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
