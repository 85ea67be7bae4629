/*
 * Callback for the platform's market licensing check, bound to the ScreenShotIt activity. Each
 * callback returns early if the activity is already finishing. Only dontAllow has a visible
 * effect: it shows an alert offering two purchase routes, and each route opens a view intent and
 * then finishes the activity.
 */
package com.zenderel.android.screenshotit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.zenderel.android.screenshotit.activities.ScreenShotIt;
import com.zenderel.android.screenshotitfree.R;

public class SSILicenseCheckerCallback implements LicenseCheckerCallback {
    private ScreenShotIt mContext;

    public SSILicenseCheckerCallback(ScreenShotIt context) {
        mContext = context;
    }
    
    @Override
    public void allow() {
        if (mContext.isFinishing()) {
            return;
        }
    }
    
    @Override
    public void dontAllow() {
        // The result can arrive after the activity has started finishing, and showing a dialog on
        // a finishing activity is avoided.
        if (mContext.isFinishing()) {
            return;
        }
        // Not licensed: show a dialog offering the ways to buy the app.
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(R.string.licensing_error);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setMessage(R.string.android_activation_error);
        // Because the alert cannot be cancelled, the user must press one of the two buttons, and
        // both of them end the activity.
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
                // The developer's store page is opened through ACTION_VIEW, so a browser handles
                // it rather than the market app.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.androidlicenser.com/store_fronts/3/buy"));
                mContext.startActivity(i);                
                mContext.finish();
            }
            
        });
        alert.show();
        
    }
    
    @Override
    public void applicationError(ApplicationErrorCode errorCode) {
        if (mContext.isFinishing()) {
            return;
        }
    }
}
