/*
 * Setup screen that shows instructions for a capture method that needs no root. When Done is
 * pressed, it uses ScreenShotService shell helpers to check whether adbd or the screenshot process
 * is running. It then sets Global.METHOD to match and returns RESULT_OK with KEY_SETUP_FINISHED to
 * the caller. If neither check succeeds, it shows a failure alert and stays open. The text for
 * instruction step 1.3 is chosen from the device model and manufacturer.
 */
package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.services.ScreenShotService;
import com.zenderel.android.screenshotitfree.R;

public class NonRootMacMethod extends Activity {
    /**
     * Key of the result extra the caller reads; it is only ever put as true, and only when setup
     * succeeds.
     */
    public static final String KEY_SETUP_FINISHED = "setup_finished";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.non_root_mac_method);
        setupViews();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        populateFields();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    private void populateFields() {
    }

    private void setupViews() {
        // Keeps the scroll bar permanently visible on the instruction scroller.
        ParametersReflector.setScrollbarFadingEnabled(findViewById(R.id.scroller), false);
        // The checks run in order: the exact model name first, then the manufacturer, then the
        // default text. A device that matches both gets the model-specific text.
        if (android.os.Build.MODEL.equalsIgnoreCase("Kindle Fire")) {
            ((TextView)findViewById(R.id.mac_tutorial_1_3)).setText(R.string.non_root_mac_method_1_3c);
        } else if (ParametersReflector.MANUFACTURER().equalsIgnoreCase("htc")) {
            ((TextView)findViewById(R.id.mac_tutorial_1_3)).setText(R.string.non_root_mac_method_1_3b);
        } else {
            ((TextView)findViewById(R.id.mac_tutorial_1_3)).setText(R.string.non_root_mac_method_1_3a);
        }

        Button previous = (Button) findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
            }
            
        });

        Button done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProgressDialog progress = new ProgressDialog(NonRootMacMethod.this);
                progress.setTitle(getResources().getString(R.string.testing));
                progress.setMessage(getResources().getString(R.string.testing_message));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
                
                // adbd counts as available only when the process is running and a port other than
                // "-1" is found. For example, running with port "-1" gives false. Any exception
                // from either probe also leaves it false.
                boolean adbdAvailable = false;
                try {
                    boolean adbdRunning = ScreenShotService.findAdbdAlreadyRunning("sh");
                    String adbdPort = ScreenShotService.findAdbdPort("sh");
                    if (adbdRunning && !adbdPort.equals("-1")) {
                        adbdAvailable = true;
                    }
                } catch (Exception e) {
                }
                
                boolean screenshotAvailable = false;
                try {
                    // If the probe throws, screenshotAvailable stays false.
                    screenshotAvailable = ScreenShotService.findScreenshotAlreadyRunning("sh");
                } catch (Exception e) {
                }

                // The adbd method takes precedence over the screenshot method.
                if (adbdAvailable) {
                    // If both probes succeed, METHOD becomes 5. If neither succeeds, METHOD keeps
                    // whatever value it had before.
                    Global.METHOD = 5;
                } else if (screenshotAvailable) {
                    Global.METHOD = 6;
                }

                progress.dismiss();
                
                // On success the result intent carries KEY_SETUP_FINISHED true, and the activity
                // closes so the caller sees RESULT_OK.
                if (adbdAvailable || screenshotAvailable) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(KEY_SETUP_FINISHED, true);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // On failure the activity stays open so the user can repeat the steps and
                    // press Done again; the OK button only closes the alert.
                    AlertDialog.Builder alert = new AlertDialog.Builder(NonRootMacMethod.this);
                    alert.setTitle(R.string.setup_failed);
                    alert.setMessage(R.string.setup_failed_message_mac);
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setCancelable(false);
                    alert.setNegativeButton(NonRootMacMethod.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                        
                    });
                    alert.show();
                }                
            }
            
        });
    }
}
