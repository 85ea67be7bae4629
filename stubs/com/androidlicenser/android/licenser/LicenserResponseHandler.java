/*
 * Stand-in for the licence server's client library (androidlicenser), which is not served: the
 * answers that Licenser hands back.
 */
package com.androidlicenser.android.licenser;

public abstract class LicenserResponseHandler {

    protected abstract void licenseCheckResult(boolean authenticated, String email);

    protected abstract void createLicenseResult(boolean authenticated, boolean activated);

    protected abstract void communicationError(String error);
}
