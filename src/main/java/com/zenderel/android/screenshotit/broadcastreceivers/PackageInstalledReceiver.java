/*
 * Stops the screenshot service when the broadcast intent's data names the package
 * "com.zenderel.android.screenshotitfull"; intents for any other package are ignored.
 */
package com.zenderel.android.screenshotit.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenderel.android.screenshotit.services.ScreenShotService;

public class PackageInstalledReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		// The scheme-specific part of a package URI is the bare package name, so this compares it
		// directly against the full package identifier.
		if (data.getEncodedSchemeSpecificPart().equals("com.zenderel.android.screenshotitfull")) {
			Intent serviceIntent = new Intent(context, ScreenShotService.class);
			context.stopService(serviceIntent);
		}
	}

}
