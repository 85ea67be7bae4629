/*
 * Stand-in for the market licensing library's callback, which is not served under this name.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    enum ApplicationErrorCode {
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
