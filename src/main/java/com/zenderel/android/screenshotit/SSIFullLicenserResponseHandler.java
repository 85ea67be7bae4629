/*
 * Records the outcome of license checks and activation attempts for the ScreenShotIt activity, and
 * drives the dialogs that go with them. When a check fails, licenseCheckResult stores the expired
 * flag and opens a key entry dialog; its button passes the key to mContext.requestLicense and
 * shows a spinner. The activation answer then arrives in createLicenseResult, which updates the
 * stored flags, closes the key dialog and the spinner, and shows a success or purchase alert. The
 * dialog fields carry state from one callback to the next, so the spinner can only be dismissed if
 * it was created by an earlier button press.
 */
package com.zenderel.android.screenshotit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.androidlicenser.android.licenser.Licenser;
import com.androidlicenser.android.licenser.LicenserResponseHandler;
import com.zenderel.android.screenshotit.activities.ScreenShotIt;
import com.zenderel.android.screenshotitfree.R;

public class SSIFullLicenserResponseHandler extends LicenserResponseHandler {

    /**
     * The owning activity, used both as the dialog Context and for its license preference and
     * purchase helpers.
     */
    private ScreenShotIt mContext;
    /**
     * Created only when a check fails, so it stays null until then; dismissLicenseDialog checks
     * for that.
     */
    private Dialog mLicenseDialog;
    private EditText mLicenseKeyText;
    /**
     * Replaced by a new instance on every button press; createLicenseResult dismisses only the
     * most recent one.
     */
    private ProgressDialog mLicenseProgressDialog;

    public SSIFullLicenserResponseHandler(ScreenShotIt context) {
        mContext = context;
    }
    @Override
    protected void licenseCheckResult(boolean authenticated, String email) {
        SharedPreferences preferences = mContext.getSharedPreferences("screen_shot_it_preferences" , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        // The flag is stored inverted: a failed check (authenticated false) writes license_expired
        // true.
        editor.putBoolean("license_expired", !authenticated);
        editor.commit();
        
        if (!authenticated) {
            mContext.showLicensePreference();
            mLicenseDialog = new Dialog(mContext);
            mLicenseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mLicenseDialog.setContentView(R.layout.license_request);
            mLicenseKeyText = (EditText) mLicenseDialog.findViewById(R.id.license_key_text);
            Button licenseButton = (Button) mLicenseDialog.findViewById(R.id.license_button);
            // Cancelling the key dialog, for example with Back, finishes the whole activity, so
            // the app cannot be used past this point without a key.
            mLicenseDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mContext.finish();
                }
                
            });
            licenseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is sent first and its answer comes back through
                    // createLicenseResult, which is where this spinner is dismissed.
                    mContext.requestLicense(mLicenseKeyText.getText().toString());
                    mLicenseProgressDialog = new ProgressDialog(mContext);
                    mLicenseProgressDialog.setTitle(R.string.please_wait);
                    mLicenseProgressDialog.setMessage(mContext.getString(R.string.activating));
                    // The spinner cannot be cancelled, so only createLicenseResult closes it.
                    mLicenseProgressDialog.setCancelable(false);
                    mLicenseProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mLicenseProgressDialog.setIndeterminate(true);
                    mLicenseProgressDialog.show();
                }
                
            });
            mLicenseDialog.show();
        }        
    }

    @Override
    protected void createLicenseResult(boolean authenticated, boolean activated) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        // Either flag is enough to count as success, e.g. authenticated false with activated true
        // still activates.
        if (authenticated || activated) {
            SharedPreferences preferences = mContext.getSharedPreferences("screen_shot_it_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("activated", true);
            editor.putBoolean("license_expired", false);
            editor.commit();
            mContext.hideLicensePreference();
            // Both the handler's own key dialog and the activity's dialog are closed.
            dismissLicenseDialog();
            mContext.dismissLicenseDialog();
            alert.setTitle(R.string.activated);
            alert.setIcon(android.R.drawable.ic_dialog_info);
            alert.setMessage(R.string.purchase_thanks);
            alert.setCancelable(true);
            // The OK button only closes the alert.
            alert.setNegativeButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
                
            });
        } else {
            // On failure the alert cannot be cancelled, so the user has to pick one of the
            // purchase buttons, and both of them finish the activity.
            mContext.showLicensePreference();
            alert.setTitle(R.string.licensing_error);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setMessage(R.string.activation_error);
            alert.setCancelable(false);
            alert.setPositiveButton(mContext.getResources().getString(R.string.buy_through_market), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenderel.android.screenshotitfull"));
                    mContext.startActivity(i);
                    mContext.finish();
                }
                
            });
            alert.setNegativeButton(mContext.getResources().getString(R.string.buy_through_developer), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If the activity has no licenser, the purchase screen is skipped and the
                    // activity just finishes.
                    Licenser licenser = mContext.getLicenser();
                    if (licenser != null) {
                        licenser.purchaseAppActivity();
                    }
                    mContext.finish();
                }
                
            });
        }
        alert.show();
        // The null check covers an activation answer that arrives when no key was submitted
        // through the button.
        if (mLicenseProgressDialog != null) {
            mLicenseProgressDialog.dismiss();
        }
    }

    @Override
    protected void communicationError(String error) {
    }

    
    /**
     * Does nothing if the key dialog was never created or is already closed.
     */
    public void dismissLicenseDialog() {
        if (mLicenseDialog != null && mLicenseDialog.isShowing()) {
            mLicenseDialog.dismiss();
        }
    }
}
