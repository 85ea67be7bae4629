/*
 * Runs the settings screen of a screenshot tool that needs root. It loads a preference layout
 * backed by a named preferences file, prepares helper binaries and folders, and checks root,
 * licensing and the package signature. onCreate picks the path: a setup failure or a missing root
 * grant ends in a dialog that closes the screen; otherwise licensing, reminders, setupViews and
 * the tutorial follow. onResume starts and binds the capture service and onPause unbinds it, so
 * setting listeners that push values to the service need the screen to be resumed. Settings are
 * removed from the tree depending on Global.METHOD.
 */
package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.androidlicenser.android.licenser.Licenser;
import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.SSIFullLicenserResponseHandler;
import com.zenderel.android.screenshotit.SSILicenseCheckerCallback;
import com.zenderel.android.screenshotit.services.ICSScreenShotListenerService;
import com.zenderel.android.screenshotit.services.ScreenShotButtonService;
import com.zenderel.android.screenshotit.services.ScreenShotButtonServiceConnection;
import com.zenderel.android.screenshotit.services.ScreenShotService;
import com.zenderel.android.screenshotit.services.ScreenShotServiceConnection;
import com.zenderel.android.screenshotitfree.R;
import com.zenderel.util.FSUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.hlidskialf.android.preference.SeekBarPreference;

import java.io.File;
import java.util.List;

/**
 * Extends PreferenceActivity, so when a change listener returns true the framework stores the new
 * value in the file named by PREFERENCES_NAME.
 */
public class ScreenShotIt extends PreferenceActivity
{
    /**
     * These strings are keys both in the preference layout and in the stored preferences, so
     * changing one changes which stored value a widget and this code use.
     */
    public static final String KEY_ACTIVATE_SCREENSHOT_BUTTON = "activate_screenshot_button";
    public static final String KEY_ACTIVATED = "activated";
    public static final String KEY_DELAY = "delay";
    public static final String KEY_FLIP_IMAGE = "flip_image";
    public static final String KEY_OVERLAY_BUTTON_SIZE = "overlay_button_size";

    public static final String KEY_EDIT_AFTER_SAVE = "edit_after_save";
    public static final String KEY_IMAGE_FORMAT = "image_format";
    public static final String KEY_INVERT_COLORS = "invert_colors";
    /**
     * Serves two roles: a Global.METHOD below this value selects the non-root flow and hides most
     * settings, and it is also the request code for the NonRootMacMethod result handled in
     * onActivityResult.
     */
    private static final int NON_ROOT_METHOD = 0;

    public static final String KEY_PIN_TO_STATUS_BAR = "pin_to_status_bar";
    public static final String KEY_PREVIEW = "preview";
    public static final String KEY_ROTATE_IMAGE = "rotate_image";
    public static final String KEY_SAVE_DIRECTORY_PATH = "save_directory_path";
    public static final String KEY_SAVE_DIRECTORY = "save_directory";
    public static final String KEY_SCREENSHOT_METHOD = "screenshot_method";
    public static final String KEY_SHAKE_SENSITIVITY = "shake_sensitivity";
    public static final String KEY_SHAKE = "shake";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_STICK_OVERLAY_BUTTON = "stick_overlay_button";
    public static final String KEY_TOGGLE_SCREENSHOT_BUTTON = "toggle_screenshot_button";
    public static final String KEY_LICENSE = "license";
    public static final String KEY_UNBLUR = "unblur";
    public static final String KEY_OVERLAY_CATEGORY = "overlay_category";
    public static final String KEY_SHAKE_CATEGORY = "shake_category";
    public static final String KEY_DELAY_CATEGORY = "delay_category";
    public static final String KEY_OTHER_CATEGORY = "other_category";
    public static final String KEY_STATUS_BAR_CATEGORY = "status_bar_category";
    public static final String KEY_IMAGE_PREPROCESSING_CATEGORY = "image_preprocessing_category";

    public static final String KEY_ACTIVATE_CATEGORY = "activate_category";
    public static final String KEY_TUTORIAL = "tutorial";
    public static final String KEY_FIRST_RUN = "first_run";
    public static final String KEY_METHOD_3 = "method_3";
    public static final String KEY_PHONE_INFORMATION = "phone_information";
    public static final String KEY_FIRST_SS = "first_ss";
    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_NUMBER_TIMES_RUN = "number_times_run";
    public static final String KEY_ASK_OTHER_APPS = "ask_other_apps";
    public static final String KEY_NUMBER_TIMES_SAVED = "number_times_saved";
    public static final String KEY_ASK_FEEDBACK = "ask_feedback";
    public static final String KEY_TAKE_SCREENSHOT = "take_screenshot";
    public static final String KEY_LICENSE_EXPIRED = "license_expired";
    /**
     * Used both as the shared-preferences file name set in onCreate and as the key of the root
     * PreferenceScreen that the hide methods look up.
     */
    public static final String PREFERENCES_NAME = "screen_shot_it_preferences";
    /**
     * Signing certificate of the installed package, read in onCreate and compared with two stored
     * encodings at the end of setupViews; it stays null if the lookup throws.
     */
    private Signature mSign;

    private Dialog mLicenseDialog;

    /**
     * The feedback prompt appears once the stored save count reaches this value.
     */
    public static final int SAVES_UNTIL_FEEDBACK = 3;
    /**
     * The other-apps prompt appears once the run count reaches this value; the count is read
     * before this launch adds one.
     */
    public static final int RUNS_UNTIL_OTHER_APPS = 10;

    private Licenser mLicenser;
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private GoogleAnalyticsTracker mTracker;

    private SSIFullLicenserResponseHandler mFullLicenserResponseHandler;
    private CheckBoxPreference mActivateScreenshotButtonPreference;
    private CheckBoxPreference mFlipImagePreference;
    private CheckBoxPreference mInvertColorsPreference;
    private CheckBoxPreference mPinToStatusBarPreference;
    private CheckBoxPreference mPreviewPreference;
    private CheckBoxPreference mEditAfterSavePreference;
    private CheckBoxPreference mStickOverlayButtonPreference;
    private ListPreference mDelayPreference;
    private ListPreference mImageFormatPreference;
    private ListPreference mRotateImagePreference;
    private Preference mLicensePreference;
    private Preference mSaveDirectoryPreference;
    private Preference mScreenshotPreference;
    private CheckBoxPreference mShakePreference;
    private CheckBoxPreference mSoundPreference;
    private SeekBarPreference mShakeSensitivityPreference;
    private SeekBarPreference mOverlayButtonSizePreference;
    private Preference mToggleScreenshotButtonPreference;
    private PreferenceManager mPreferenceManager;
    private CheckBoxPreference mMethod3;
    /**
     * Cleared only when the root check in onCreate fails; it gates the tutorial and the feedback
     * prompt.
     */
    private boolean mRootPermissions;
    /**
     * Registered in onCreate and unregistered in onDestroy; it completes the short binding that
     * pushes a new overlay button size.
     */
    private BroadcastReceiver mScreenShotButtonServiceBoundReceiver;
    /**
     * Non-null only while an overlay size change waits for the button service to report that it is
     * bound.
     */
    private ScreenShotButtonServiceConnection mScreenShotButtonServiceConnection;
    /**
     * Set in onResume and cleared in onPause; the delay, pin, shake and sensitivity listeners call
     * through it.
     */
    private ScreenShotServiceConnection mScreenShotServiceConnection;
    private boolean mFirstRun;
    private Dialog mOtherAppsDialog;
    private Dialog mFeedbackDialog;
    private CheckBoxPreference mPhoneInformationPreference;
    private CheckBoxPreference mUnblurPreference;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The analytics session started here is stopped in onDestroy.
        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.startNewSession("", this);

        // Assumed true until FSUtil.rootPermissions reports otherwise, so in the final else branch
        // below it is still true.
        mRootPermissions = true;

        mPreferenceManager = getPreferenceManager();
        // Must run before any getSharedPreferences call and before addPreferencesFromResource, so
        // the values read here and those the widgets store go to the same named file.
        mPreferenceManager.setSharedPreferencesName(PREFERENCES_NAME);

        SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
        // Read before the tutorial branch writes false, so only the first successful launch sees
        // the default true.
        mFirstRun = prefs.getBoolean(KEY_FIRST_RUN, true);
        
        // Loads the preference tree that setupViews searches by key, so it has to come before
        // setupViews.
        addPreferencesFromResource(R.layout.screenshot);

        // When the helper binaries cannot be prepared nothing else is set up; the only button
        // stops the capture service and closes the screen.
        if (!setupFileSystem(this))
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setMessage(R.string.create_filesystem_error_alert);
            alert.setCancelable(false);
            alert.setNegativeButton(
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        stopService(
                            new Intent(ScreenShotIt.this, ScreenShotService.class));
                        finish();
                    }
                }
            );
            alert.show();
        }
        else if (!FSUtil.rootPermissions(this))
        {
            mRootPermissions = false;

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setCancelable(false);
            alert.setTitle(R.string.root_required);
            alert.setMessage(R.string.root_permission_error_alert_trial);
            alert.setNegativeButton(
                getResources().getString(R.string.get_no_root_version),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        stopService(
                            new Intent(ScreenShotIt.this, ScreenShotService.class));
                        finish();

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.zenderel.android.screenshotitfullnoroot"));

                        startActivity(intent);
                    }
                }
            );
            alert.show();
        }
        else
        {
            // Order matters: showOtherAppsRequest reads the run count before updateRunCount adds
            // one, so launch n sees n-1; with RUNS_UNTIL_OTHER_APPS at 10 the prompt first appears
            // on the 11th launch.
            licenseCheck();
            showOtherAppsRequest();
            updateRunCount();

            try
            {
                // Reads the first signing certificate; any exception is swallowed and leaves mSign
                // null for the check at the end of setupViews.
                PackageManager manager = getApplicationContext().getPackageManager();
                PackageInfo extractedAPK = manager.getPackageInfo("com.zenderel.android.screenshotitfree",
                                                                  PackageManager.GET_SIGNATURES);
                mSign = extractedAPK.signatures[0];
            }
            catch (Exception e)
            {
            }

            // Registered before setupViews wires the overlay size listener, so the broadcast that
            // finishes its binding always has a receiver.
            registerReceivers();

            setupViews();

            // When the other package is installed, a dialog that cannot be cancelled offers to
            // uninstall this one, and either answer closes the screen.
            if (fullVersionInstalled())
            {
                uninstallSelf();
            }

            if (savedInstanceState == null)
            {
                getIntent().getExtras();
            }

            // Non-root flow: the setup activity reports back through onActivityResult with request
            // code NON_ROOT_METHOD.
            if (Global.METHOD < NON_ROOT_METHOD)
            {
                startActivityForResult(new Intent(this, NonRootMacMethod.class), NON_ROOT_METHOD);
            }
            else if (mRootPermissions)
            {
                // The first launch opens the tutorial with the method and a first_run flag, then
                // stores false, so later launches reach the feedback prompt instead.
                if (mFirstRun)
                {
                    Intent intent = new Intent(this, Tutorial1.class);
                    intent.putExtra("method", Global.METHOD);
                    intent.putExtra("first_run", true);
                    startActivity(intent);

                    Editor editor = prefs.edit();
                    editor.putBoolean(KEY_FIRST_RUN, false);
                    // commit writes synchronously, so the flag is stored before onCreate returns.
                    editor.commit();
                }
                else
                {
                    showFeedbackRequest();
                }
            }
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Starting the service before binding keeps it running after onPause unbinds, because a
        // started service does not stop when its last binding goes away.
        startService(new Intent(this, ScreenShotService.class));
        // bindServices drops any earlier connection before creating a new one.
        bindServices();
        // Refreshes the toggle title, since the button service may have started or stopped while
        // this screen was paused.
        populateFields();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // After this, mScreenShotServiceConnection is null until the next onResume.
        unbindServices();

        // Both prompts are dismissed while they show; their stored ask flags are not touched, so a
        // prompt closed this way can appear on a later launch.
        if (mFeedbackDialog != null && mFeedbackDialog.isShowing())
        {
            mFeedbackDialog.dismiss();
        }

        if (mOtherAppsDialog != null && mOtherAppsDialog.isShowing())
        {
            mOtherAppsDialog.dismiss();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mTracker.stopSession();

        // The handler exists only when licenseCheck ran, which happens only in the successful
        // onCreate branch.
        if (mFullLicenserResponseHandler != null)
        {
            mFullLicenserResponseHandler.dismissLicenseDialog();
        }

        // The null check and reset keep the receiver from being unregistered when it was never
        // registered or was already removed.
        if (mScreenShotButtonServiceBoundReceiver != null)
        {
            unregisterReceiver(mScreenShotButtonServiceBoundReceiver);
            mScreenShotButtonServiceBoundReceiver = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            // Request code NON_ROOT_METHOD expects a "setup_finished" extra. When it is true the
            // tutorial is opened. A missing intent or a false value finishes the activity.
            case NON_ROOT_METHOD:
            {
                if (intent != null)
                {
                    Bundle extras = intent.getExtras();

                    // Bundle.getBoolean returns false for a missing key, so a result without the
                    // flag also finishes the screen.
                    if (extras.getBoolean(NonRootMacMethod.KEY_SETUP_FINISHED))
                    {
                        Intent i = new Intent(this, Tutorial1.class);
                        i.putExtra("method", Global.METHOD);
                        startActivity(i);
                    }
                    else
                    {
                        finish();
                    }                    
                }
                else
                {
                    finish();
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private void updateRunCount()
    {
        SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
        // Starts from 0 when nothing is stored, so after the first launch the stored count is 1.
        int numTimesRun = prefs.getInt(KEY_NUMBER_TIMES_RUN, 0);

        Editor editor = prefs.edit();
        editor.putInt(KEY_NUMBER_TIMES_RUN, numTimesRun + 1);
        editor.commit();
    }

    /**
     * When the stored license-expired flag is set, a dialog that cannot be cancelled offers the
     * market page. Choosing it finishes this activity. Then the market check and the key check
     * start; their results arrive later through the two handlers.
     */
    private void licenseCheck()
    {
        SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // The device id is handed to the Licenser created below.
        String deviceId = tm.getDeviceId();
        boolean licenseExpired = prefs.getBoolean(KEY_LICENSE_EXPIRED, false);

        // The dialog does not stop the steps after it; both license checks start whether or not it
        // is shown.
        if (licenseExpired)
        {
            AlertDialog.Builder licenseAlert = new AlertDialog.Builder(this);
            licenseAlert.setCancelable(false);
            licenseAlert.setTitle(R.string.license_title);
            licenseAlert.setMessage(R.string.license_message);
            licenseAlert.setPositiveButton(
                getResources().getString(R.string.buy_through_market),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.zenderel.android.screenshotitfull"));

                            startActivity(intent);

                            // finish runs only after startActivity returns; if starting the market
                            // page throws, the trace is printed and this screen stays open.
                            finish();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            );

            licenseAlert.show();
        }

        // The callback and checker must exist before doMarketLicenseCheck starts, because its
        // background thread reads both fields.
        mLicenseCheckerCallback = new SSILicenseCheckerCallback(this);
        mChecker = new LicenseChecker(this);
        // Created before the Licenser because the Licenser reports to it; onDestroy also uses it
        // to close its dialog.
        mFullLicenserResponseHandler = new SSIFullLicenserResponseHandler(this);
        mLicenser = new Licenser(this, mFullLicenserResponseHandler, deviceId);
        doMarketLicenseCheck();
        license();
    }

    private void populateFields()
    {
        refreshToggleScreenShotButtonTitle();
    }

    private void setupViews()
    {
        // Taking a screenshot starts the countdown activity in a new task, with the no-animation
        // flag supplied by ParametersReflector, and closes this screen.
        mScreenshotPreference = findPreference(KEY_TAKE_SCREENSHOT);
        mScreenshotPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent i = new Intent(ScreenShotIt.this, ScreenShotCountdown.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
                startActivity(i);
                finish();
                return true;
            }
        });

// Begin Screenshot Button Category

        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hideScreenshotPreference();
        }

        mActivateScreenshotButtonPreference =
            (CheckBoxPreference)findPreference(KEY_ACTIVATE_SCREENSHOT_BUTTON);
        mActivateScreenshotButtonPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The listener service is started or stopped to match the new checkbox value, and
                // returning true lets the framework store that value.
                if (newValue.equals(true))
                {
                    startService(new Intent(ScreenShotIt.this, ICSScreenShotListenerService.class));

                    // When FSUtil's device check is true, a second instruction text is shown
                    // instead of the general one.
                    if (FSUtil.isSamsungICS())
                    {
                        showAlert(getString(R.string.ics_screenshot_instructions),
                            getString(R.string.ics_samsung_screenshot_instructions_description));
                    }
                    else
                    {
                        showAlert(getString(R.string.ics_screenshot_instructions),
                            getString(R.string.ics_screenshot_instructions_description));
                    }
                }
                else
                {
                    stopService(new Intent(ScreenShotIt.this, ICSScreenShotListenerService.class));
                }

                return true;
            }
        });

        // This test is the reverse of the ones around it: the activate category stays only in the
        // non-root flow.
        if (Global.METHOD >= NON_ROOT_METHOD)
        {
            hideActivateScreenshotButtonPreference();
        }

        mToggleScreenshotButtonPreference = findPreference(KEY_TOGGLE_SCREENSHOT_BUTTON);
        mToggleScreenshotButtonPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The running state is read from the system each time, not from stored
                // preferences. Stopping refreshes the title and keeps the screen; starting closes
                // the screen, and onResume refreshes the title on return.
                if (isScreenShotButtonServiceRunning())
                {
                    stopService(new Intent(ScreenShotIt.this,
                                           ScreenShotButtonService.class));

                    refreshToggleScreenShotButtonTitle();
                }
                else
                {
                    startService(new Intent(ScreenShotIt.this,
                                            ScreenShotButtonService.class));
                    finish();
                }

                return true;
            }
        });

        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hideToggleScreenshotButtonPreference();
        }

        mDelayPreference = (ListPreference)findPreference(KEY_DELAY);
        // The list stores its choice as a string: the default "5" gives a summary of 5 followed by
        // the seconds text, and "0" gives the no-delay text.
        final String delay = mPreferenceManager.getSharedPreferences().getString(
            KEY_DELAY, "5");
        setDelayPreferenceSummary(Integer.parseInt(delay));
        mDelayPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Forwards the new delay to the capture service through the connection that
                // onResume created.
                mScreenShotServiceConnection.updateDelay(
                    Integer.parseInt(newValue.toString()));
                setDelayPreferenceSummary(Integer.parseInt(newValue.toString()));
                return true;
            }
        });

        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hideDelayPreference();
            hideDelayCategory();
        }

// End Screenshot Button Category

// Begin Notification Bar Category

        mPinToStatusBarPreference = (CheckBoxPreference)findPreference(KEY_PIN_TO_STATUS_BAR);
        mPreferenceManager.getSharedPreferences().getBoolean(
            KEY_PIN_TO_STATUS_BAR, false);
        mPinToStatusBarPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // newValue is a Boolean, so comparing it with true turns the change into a plain
                // flag for the service.
                mScreenShotServiceConnection.updatePinToStatusBar(
                    newValue.equals(Boolean.valueOf(true)));
                return true;
            }
        });

        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hidePinToStatusBarPreference();
            hidePinToStatusBarCategory();
        }

// End Notification Bar Category 

// Begin Screenshot Overlay Button Category

        mStickOverlayButtonPreference =
            (CheckBoxPreference)findPreference(KEY_STICK_OVERLAY_BUTTON);

        // The sticky setting has no listener here; only the framework stores its value.
        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hideStickOverlayButtonPreference();
        }

        mOverlayButtonSizePreference =
            (SeekBarPreference)findPreference(KEY_OVERLAY_BUTTON_SIZE);
        mOverlayButtonSizePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Binds to the button service so the new scale can be pushed to it. The scale is
                // applied, and the binding released, when the "screenshot_it_button_service_bound"
                // broadcast arrives. A binding from an earlier change that is still waiting is
                // released first.
                if (mScreenShotButtonServiceConnection != null)
                {
                    unbindService(mScreenShotButtonServiceConnection);
                }
                mScreenShotButtonServiceConnection = new ScreenShotButtonServiceConnection();

                Intent bindIntent = new Intent(ScreenShotIt.this, ScreenShotButtonService.class);
                bindService(bindIntent, mScreenShotButtonServiceConnection, Context.BIND_AUTO_CREATE);

                return true;
            }
        });

        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hideOverlayButtonSizePreference();
            hideOverlayButtonCategory();
        }

// End Screenshot Overlay Button Category

// Begin Shake Control Category

        mShakeSensitivityPreference =
            (SeekBarPreference)findPreference(KEY_SHAKE_SENSITIVITY);
        // The cast expects the seek bar to report its value as an Integer, which is sent straight
        // to the service.
        mShakeSensitivityPreference
            .setOnPreferenceChangeListener(new
                OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue)
                    {
                        mScreenShotServiceConnection.updateShakeListenerSensitivity((Integer)newValue);
                        return true;
                    }
                });

        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hideShakeSensitivityPreference();
        }

        mShakePreference = (CheckBoxPreference)findPreference(KEY_SHAKE);
        // Sensitivity can be edited only while shaking is on (off by default). The listener below
        // keeps the two in step and tells the service to start or stop listening.
        boolean shakeEnabled = mPreferenceManager.getSharedPreferences().getBoolean(
            KEY_SHAKE, false);
        mShakeSensitivityPreference.setEnabled(shakeEnabled);
        mShakePreference
            .setOnPreferenceChangeListener(new OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue)
                {
                    mShakeSensitivityPreference.setEnabled(newValue.equals(true));
                    mScreenShotServiceConnection.updateShakeListener(newValue.equals(true));
                    return true;
                }
            });

        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hideShakePreference();
            hideShakeCategory();
        }

// End Shake Control Category

// Begin Image Preprocessing Category

        mFlipImagePreference = (CheckBoxPreference)findPreference(KEY_FLIP_IMAGE);
        mPreviewPreference = (CheckBoxPreference)findPreference(KEY_PREVIEW);
        mEditAfterSavePreference = (CheckBoxPreference)findPreference(KEY_EDIT_AFTER_SAVE);
        mSoundPreference = (CheckBoxPreference)findPreference(KEY_SOUND);
        mInvertColorsPreference = (CheckBoxPreference)findPreference(KEY_INVERT_COLORS);

        if (Global.METHOD < NON_ROOT_METHOD)
        {
            hideInvertColorsPreference();
        }

        mMethod3 = (CheckBoxPreference)findPreference(KEY_METHOD_3);

        mRotateImagePreference = (ListPreference)findPreference(KEY_ROTATE_IMAGE);
        // Stored as a string; "0", "90" and "-90" have summaries, and any other value keeps the
        // layout's summary.
        final String rotation = mPreferenceManager.getSharedPreferences().getString(
            KEY_ROTATE_IMAGE, "0");
        setRotationPreferenceSummary(Integer.parseInt(rotation));

        mRotateImagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                setRotationPreferenceSummary(Integer.parseInt(newValue.toString()));

                return true;
            }
        });

// End Image Preprocessing Category 

// Begin Image Category

        mSaveDirectoryPreference = findPreference(KEY_SAVE_DIRECTORY);
        // The stored path is relative to external storage, and the default matches the folder
        // setupFileSystem creates there.
        String saveDirectory = mPreferenceManager.getSharedPreferences().getString(
            KEY_SAVE_DIRECTORY_PATH, "/data/com.zenderel.android.screenshotitfree/screenshots/");
        setSaveDirectoryPreferenceSummary(saveDirectory);

        mSaveDirectoryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // A custom dialog without a title: a label shows the external storage root and the
                // text field holds the relative part, so the full folder is the label followed by
                // the text.
                final Dialog saveDirectoryDialog = new Dialog(ScreenShotIt.this);
                saveDirectoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                saveDirectoryDialog.setContentView(R.layout.save_directory);

                TextView externalLocationText = (TextView)saveDirectoryDialog.findViewById(
                    R.id.external_location_text);
                externalLocationText.setText(
                    Environment.getExternalStorageDirectory().getAbsolutePath());

                final EditText saveDirectoryText = (EditText)saveDirectoryDialog.findViewById(
                    R.id.save_directory_text);
                String saveDirectory = mPreferenceManager.getSharedPreferences().getString(
                    KEY_SAVE_DIRECTORY_PATH, "/data/com.zenderel.android.screenshotitfree/screenshots/");
                saveDirectoryText.setText(saveDirectory);

                Button saveButton = (Button)saveDirectoryDialog.findViewById(R.id.save_button);
                Button cancelButton = (Button)saveDirectoryDialog.findViewById(
                    R.id.cancel_button);

                saveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Example: with a storage root of /sdcard and input "pics",
                        // sanitizeSaveDirectory gives "/pics/" and the folder is /sdcard/pics/;
                        // only "/pics/" is stored and shown as the summary.
                        String saveDirectory = sanitizeSaveDirectory(
                            saveDirectoryText.getText().toString());
                        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            saveDirectory);

                        // A folder is accepted if it exists or can be created; otherwise the
                        // stored path stays unchanged and an alert is shown. The dialog closes in
                        // both cases.
                        if (dir.exists() || dir.mkdirs())
                        {
                            SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
                            Editor editor = prefs.edit();
                            editor.putString(KEY_SAVE_DIRECTORY_PATH, saveDirectory);
                            editor.commit();

                            setSaveDirectoryPreferenceSummary(saveDirectory);
                        }
                        else
                        {
                            showAlert(getString(R.string.invalid_save_directory),
                                getString(R.string.invalid_save_directory_message));
                        }

                        saveDirectoryDialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        saveDirectoryDialog.dismiss();
                    }
                });

                saveDirectoryDialog.show();

                return true;
            }
        });

        mImageFormatPreference = (ListPreference)findPreference(KEY_IMAGE_FORMAT);
        // Defaults to "png"; the summary shows it upper-cased, for example "PNG".
        String imageFormat = mPreferenceManager.getSharedPreferences().getString(
            KEY_IMAGE_FORMAT, "png");

        setImageFormatPreferenceSummary(imageFormat);
        mImageFormatPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                setImageFormatPreferenceSummary(newValue.toString());
                return true;
            }
        });

// End Image Category

// Begin License and Info Category

        mLicensePreference = findPreference(KEY_LICENSE);
        // Opens the market page of the same package that the expired-license dialog offers.
        mLicensePreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.zenderel.android.screenshotitfull"));

                startActivity(intent);

                return true;
            }
        });

        Preference tutorialPreference = findPreference(KEY_TUTORIAL);
        // Unlike the first-run launch in onCreate, this passes no first_run flag.
        tutorialPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(ScreenShotIt.this, Tutorial1.class);
                intent.putExtra("method", Global.METHOD);
                startActivity(intent);

                return true;
            }
        });

        // Looked up only; with no listener, the framework stores its value.
        mPhoneInformationPreference = (CheckBoxPreference)findPreference(KEY_PHONE_INFORMATION);

// End License and Info Category

        // Finish unless the package is signed with one of the known certificates
        try
        {
            String publicApiKeyString =
                "3082025b308201c4a00302010202044a932a4e300d06092a864886f70d01010505003071310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31133011060355040a130a456477617264204b696d31133011060355040b130a456477617264204b696d311330110603550403130a456477617264204b696d3020170d3039303832353030303332365a180f32313039303830313030303332365a3071310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31133011060355040a130a456477617264204b696d31133011060355040b130a456477617264204b696d311330110603550403130a456477617264204b696d30819f300d06092a864886f70d010101050003818d003081890281810096ea70ab9e50078cba970cffde8f83897189101db470df8f6afe3625b691058082019565a129c37f00f52da71c526fd049a42892461562b643d4b2b494766450a79409053189c40cb6fcc898727215381f89c06aafbc3f14802101aa1f2fa9038f9bc151d74d73b6b76e6d111695eaa78d0048e350f08a444f9da7cbabe775010203010001300d06092a864886f70d01010505000381810081acd5174e53a7685655853bd6998f48aed4e38f0875de36336edec9b0f558a0e3c5f684d973dbf6293c4ea314c277dce66db08e5cb888accb4fb86f4f303e6d47aa5df02041c2be570f90e84bda4a9fc58b823d96f9f6f4f9cbd0bd5ca0df97d3b7d1f9714f1ac479e5a5b9e9a58f8ea43c064ce182be0095f5ef53e53b2fa5";
            String debugApiKeyString =
                "3082030d308201f5a0030201020204567991af300d06092a864886f70d01010b05003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3132303632353033313435315a170d3432303631383033313435315a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730820122300d06092a864886f70d01010105000382010f003082010a0282010100a31d470f552d761a655e43aef334c199e5ab2359d684e82e8a51c954cb1f393f8f8f149d24875fa2019ab091e8c8f7e39d4ca68aac0839df9e580994ef0c826ffcd061db1c20ef702b58fd90a7a752184242b68fdf547877bf424a16cf3389de4dd662f40c82f3c953ecf4b10170431ca660aa5e2a26555e65a52010631babccb2ebc90145cf022272bb99b6ef1f6aaf1cbd1134324e9aab1aa53c930cae46fa7f45b8aeec4b7b7288696d586d4c8fd8d9682a914b261512d769a9a64a624bf877091492b9a55b2be2a9a590aced8ab7e93a0f105f3e045208ce1ae05063df1837d480638507326e4503e0c1f1d9c74afeb5002704c22607b55a9d4614d201e70203010001a321301f301d0603551d0e04160414b6990e3b7f9aa7233da09eeb04c6adbd8ada47c9300d06092a864886f70d01010b0500038201010061467e375dec2ef1cf50181884b7bdc52491e3d14fab59f718ee6cf66ecf2b76625d5ac09955030eff5c02b1c7b783b3949fb2157d790f8241484eead73bbf08282c13270ed399f7ff8db592bb35529d2a81b984f32efe35030f12bc5fb9b971cab9631b29b4a85b7ee6a588bb7d04b87db8a7f547418b7f7752a0e1a214608f3046e8f8a4d96f7faf464b82be9794dfdcd77e61c25c1476dc73ea5d9c3e578b93ab96b26a5fe7bd6c421f8f1e330fb605b3b8e5728e960faa6d508e214cb790e5ae24b45f08572f0508ef8511baf3967552598c5c68797b7f4f3112383716518c5ee6b8fb3f163ed42c6fc35e3a111014eaed5d888bbee6cf9906a2dd5e0a77";

            // toCharsString gives the certificate as a hex string, which is compared with the two
            // stored encodings. If neither matches, finish is invoked through reflection; any
            // exception is printed and not rethrown.
            if (publicApiKeyString.compareTo(mSign.toCharsString()) != 0 &&
                debugApiKeyString.compareTo(mSign.toCharsString()) != 0)
            {
                Activity.class.getMethod("finish").invoke(this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the path starts and ends with exactly one added slash. For example, "pics"
     * becomes "/pics/", "/a/b" becomes "/a/b/" and "" becomes "/".
     */
    private String sanitizeSaveDirectory(String directory)
    {
        // Only one slash is added at each end and existing slashes are kept, so "//a" becomes
        // "//a/".
        String sanitizedDirectory = "";

        if (!directory.startsWith("/"))
        {
            sanitizedDirectory += "/";
        }

        sanitizedDirectory += directory;

        // The string is never empty here, because empty input already received a leading slash.
        if (sanitizedDirectory.charAt(sanitizedDirectory.length() - 1) != '/')
        {
            sanitizedDirectory += "/";
        }

        return sanitizedDirectory;
    }

    public void dismissLicenseDialog()
    {
        // Closes the dialog only when it exists and is showing, so it can be called at any time.
        if (mLicenseDialog != null && mLicenseDialog.isShowing())
        {
            mLicenseDialog.dismiss();
        }
    }

    public void hideLicensePreference()
    {
        // Public for callers outside this class; does nothing when the category is not in the
        // tree.
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_OTHER_CATEGORY);

        if (pc != null)
        {
            pc.removePreference(mLicensePreference);
        }
    }

    private void hideToggleScreenshotButtonPreference()
    {
        // The root screen in the layout must carry the key PREFERENCES_NAME; a null lookup fails
        // at the removal call.
        PreferenceScreen preferenceScreen =
            (PreferenceScreen)findPreference(PREFERENCES_NAME);
        preferenceScreen.removePreference(mToggleScreenshotButtonPreference);
    }

    private void hideScreenshotPreference()
    {
        PreferenceScreen preferenceScreen =
            (PreferenceScreen)findPreference(PREFERENCES_NAME);
        preferenceScreen.removePreference(mScreenshotPreference);
    }

    private void hideActivateScreenshotButtonPreference()
    {
        PreferenceScreen preferenceScreen =
            (PreferenceScreen)findPreference(PREFERENCES_NAME);
        // Removes the whole activate category, with its checkbox, from the root screen.
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_ACTIVATE_CATEGORY);
        preferenceScreen.removePreference(pc);
    }

    private void hideDelayPreference()
    {
        // Removes only the delay list; onCreate's flow then calls hideDelayCategory to drop the
        // emptied category.
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_DELAY_CATEGORY);

        if (pc != null)
        {
            pc.removePreference(mDelayPreference);
        }
    }

    private void hideDelayCategory()
    {
        // Needs the category to still be in the tree, which hideDelayPreference leaves it.
        PreferenceScreen preferenceScreen =
            (PreferenceScreen)findPreference(PREFERENCES_NAME);
        PreferenceCategory category =
            (PreferenceCategory)findPreference(KEY_DELAY_CATEGORY);
        preferenceScreen.removePreference(category);
    }

    private void hideInvertColorsPreference()
    {
        // Only the invert-colors checkbox is removed; the rest of the preprocessing category
        // stays.
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_IMAGE_PREPROCESSING_CATEGORY);

        if (pc != null)
        {
            pc.removePreference(mInvertColorsPreference);
        }
    }

    private void hideStickOverlayButtonPreference()
    {
        // The overlay category holds both the sticky and size settings; each has its own removal
        // before hideOverlayButtonCategory drops the category.
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);

        if (pc != null)
        {
            pc.removePreference(mStickOverlayButtonPreference);
        }
    }

    private void hidePinToStatusBarPreference()
    {
        // Removes the pin checkbox before hidePinToStatusBarCategory removes its category.
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_STATUS_BAR_CATEGORY);

        if (pc != null)
        {
            pc.removePreference(mPinToStatusBarPreference);
        }
    }

    private void hidePinToStatusBarCategory()
    {
        // Same root-screen lookup as the other category removals.
        PreferenceScreen preferenceScreen =
            (PreferenceScreen)findPreference(PREFERENCES_NAME);
        PreferenceCategory category =
            (PreferenceCategory)findPreference(KEY_STATUS_BAR_CATEGORY);
        preferenceScreen.removePreference(category);
    }

    private void hideOverlayButtonSizePreference()
    {
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);

        if (pc != null)
        {
            pc.removePreference(mOverlayButtonSizePreference);
        }
    }

    private void hideOverlayButtonCategory()
    {
        // Called after both overlay settings have been removed from this category.
        PreferenceScreen preferenceScreen =
            (PreferenceScreen)findPreference(PREFERENCES_NAME);
        PreferenceCategory category =
            (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);
        preferenceScreen.removePreference(category);
    }

    private void hideShakePreference()
    {
        // The sensitivity bar is removed earlier through hideShakeSensitivityPreference; this
        // removes the shake checkbox.
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);

        if (pc != null)
        {
            pc.removePreference(mShakePreference);
        }
    }

    private void hideShakeCategory()
    {
        // Drops the now empty shake category from the root screen.
        PreferenceScreen preferenceScreen =
            (PreferenceScreen)findPreference(PREFERENCES_NAME);
        PreferenceCategory category =
            (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);
        preferenceScreen.removePreference(category);
    }

    private void hideShakeSensitivityPreference()
    {
        // Removed before setupViews looks up the shake checkbox; setEnabled on the detached bar
        // still runs afterwards.
        PreferenceCategory pc =
            (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);

        if (pc != null)
        {
            pc.removePreference(mShakeSensitivityPreference);
        }
    }

    public void showLicensePreference()
    {
        // Unlike the hide method, there is no null check, so the other-info category must still be
        // in the tree.
        PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OTHER_CATEGORY);
        pc.addPreference(mLicensePreference);
    }

    private void setDelayPreferenceSummary(int delay)
    {
        // Example: 0 gives the no-delay text, and 10 gives "10" followed by a space and the
        // seconds text.
        if (delay == 0)
        {
            mDelayPreference.setSummary(getString(R.string.no_delay));
        }
        else
        {
            mDelayPreference.setSummary(
                Integer.toString(delay) + " " + getString(R.string.seconds));
        }
    }

    private void setRotationPreferenceSummary(int rotation)
    {
        // Only 0, 90 and -90 are matched; any other value leaves the current summary.
        if (rotation == 0)
        {
            mRotateImagePreference.setSummary(getString(R.string.no_rotation));
        }
        else if (rotation == 90)
        {
            mRotateImagePreference.setSummary(getString(R.string.clockwise));
        }
        else if (rotation == -90)
        {
            mRotateImagePreference.setSummary(getString(R.string.counter_clockwise));
        }
    }

    private void setImageFormatPreferenceSummary(String format)
    {
        // Uses the default locale for upper-casing.
        mImageFormatPreference.setSummary(format.toUpperCase());
    }

    private void setSaveDirectoryPreferenceSummary(String directory)
    {
        mSaveDirectoryPreference.setSummary(directory);
    }

    public static boolean notCompatible(Context context)
    {
        // Returns true only for these three model strings, compared without regard to case.
        if (Build.MODEL.equalsIgnoreCase("mb860") ||
            Build.MODEL.equalsIgnoreCase("droid x2") ||
            Build.MODEL.equalsIgnoreCase("lg-p999"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean setupFileSystem(Context context)
    {
        Process process;

        // Stays false unless both binaries are copied and the last chmod finishes.
        boolean result = false;

        File dir = new File("/data/data/com.zenderel.android.screenshotitfree/temp/");
        // mkdirs results are not checked here or below, so folders that already exist cause no
        // failure.
        dir.mkdirs();

        try
        {
            // 773 gives owner and group full access and gives others write and execute. waitFor
            // blocks until chmod exits; a failure here is only printed and does not change the
            // result.
            process = Runtime.getRuntime().exec(
                "chmod 773 /data/data/com.zenderel.android.screenshotitfree/temp/");
            process.waitFor();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        dir = new File("/data/data/com.zenderel.android.screenshotitfree/");
        dir.mkdirs();

        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                       "/data/com.zenderel.android.screenshotitfree/screenshots/");
        dir.mkdirs();

        dir = new File(Global.DEBUG_DIR);
        dir.mkdirs();

        // The old binary is deleted first so copyAsset writes a fresh file.
        File f = new File("/data/data/com.zenderel.android.screenshotitfree/screenshot");
        f.delete();

        boolean success = FSUtil.copyAsset(context, "screenshotfree",
                                           "/data/data/com.zenderel.android.screenshotitfree/screenshot");

        if (success)
        {
            try
            {
                // 555 makes the binary readable and executable for everyone; if running chmod
                // throws, the method returns false at once.
                process = Runtime.getRuntime().exec(
                    "chmod 555 /data/data/com.zenderel.android.screenshotitfree/screenshot");
                process.waitFor();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return result;
            }

            f = new File("/data/data/com.zenderel.android.screenshotitfree/screenshot2");
            f.delete();

            // The second binary repeats the same steps, and result becomes true only after its
            // chmod completes.
            success = FSUtil.copyAsset(context, "screenshot2free",
                                       "/data/data/com.zenderel.android.screenshotitfree/screenshot2");

            if (success)
            {
                try
                {
                    Runtime.getRuntime().exec(
                        "chmod 555 /data/data/com.zenderel.android.screenshotitfree/screenshot2").waitFor();
                    result = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public void showAlert(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener makes the button only close the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    private boolean fullVersionInstalled()
    {
        // Presence is tested by asking for the application info; NameNotFoundException means the
        // package is not installed.
        boolean result = true;

        try
        {
            getPackageManager().getApplicationInfo("com.zenderel.android.screenshotitfull", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            result = false;
        }

        return result;
    }

    private boolean freeVersionInstalled()
    {
        // Same presence test as fullVersionInstalled, applied to this package's own name.
        boolean result = true;

        try
        {
            getPackageManager().getApplicationInfo("com.zenderel.android.screenshotitfree", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            result = false;
        }

        return result;
    }

    private void uninstallFreeVersion()
    {
        // Offers the system uninstall screen; "No" only closes the dialog and this screen stays.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.trial_installed_title);
        builder.setMessage(getString(R.string.trial_installed));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri packageURI = Uri.parse("package:com.zenderel.android.screenshotitfree");
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.show();
    }

    private void uninstallSelf()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.trial_installed_title);
        builder.setMessage(getString(R.string.full_installed));
        // Cannot be cancelled, and both buttons finish this screen, so it does not continue while
        // the other package is installed.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri packageURI = Uri.parse("package:com.zenderel.android.screenshotitfree");
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);

                finish();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        builder.show();
    }

    private void license()
    {
        // mLicenser is set only in licenseCheck, which runs only after setup and the root check
        // succeed, hence the null guard.
        if (mLicenser != null)
        {
            mLicenser.license();
        }
    }

    public void requestLicense(String activationCode)
    {
        // Passes an activation code to the Licenser; ignored when no licenser exists.
        if (mLicenser != null)
        {
            mLicenser.createLicense(activationCode);
        }
    }

    private void doMarketLicenseCheck()
    {
        (new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Waits half a second on a background thread before asking; if the wait is
                    // interrupted, the trace is printed and the check still runs, and the answer
                    // arrives at the callback.
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                mChecker.checkAccess(mLicenseCheckerCallback);
            }
        }).start();
    }

    private void unbindServices()
    {
        if (mScreenShotServiceConnection != null)
        {
            unbindService(mScreenShotServiceConnection);
            mScreenShotServiceConnection = null;
        }
    }

    private void bindServices()
    {
        // Unbinding first keeps at most one capture-service connection for this screen.
        unbindServices();
        mScreenShotServiceConnection = new ScreenShotServiceConnection();
        Intent bindIntent = new Intent(this, ScreenShotService.class);
        bindService(bindIntent, mScreenShotServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public Licenser getLicenser()
    {
        return mLicenser;
    }

    private boolean isScreenShotButtonServiceRunning()
    {
        boolean isRunning = false;
        ActivityManager manager =
            (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services, and the match below is on the full
        // class name.
        List<ActivityManager.RunningServiceInfo> services =
            manager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service : services)
        {
            if (ScreenShotButtonService.class.getName()
                .equals(service.service.getClassName()))
            {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    private void refreshToggleScreenShotButtonTitle()
    {
        // The toggle field is null when onCreate took an error branch and setupViews never ran,
        // yet onResume still calls this.
        if (mToggleScreenshotButtonPreference != null)
        {
            if (isScreenShotButtonServiceRunning())
            {
                mToggleScreenshotButtonPreference.setTitle(R.string.disable_screenshot_button);
            }
            else
            {
                mToggleScreenshotButtonPreference.setTitle(R.string.enable_screenshot_button);
            }
        }
    }

    private boolean showOtherAppsRequest()
    {
        boolean result = false;
        SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
        int numberTimesRun = preferences.getInt(KEY_NUMBER_TIMES_RUN, 0);
        boolean askOtherApps = preferences.getBoolean(KEY_ASK_OTHER_APPS, true);

        // Shown while the count is at least 10 and the ask flag is still true (the default). "Ask
        // later" writes nothing, so the prompt returns on the next launch; OK and No store false
        // so it stops.
        if (numberTimesRun >= RUNS_UNTIL_OTHER_APPS && askOtherApps)
        {
            result = true;
            AlertDialog.Builder otherAppsDialogBuilder = new AlertDialog.Builder(this);
            otherAppsDialogBuilder.setMessage(R.string.other_apps_message);
            otherAppsDialogBuilder.setCancelable(false);
            otherAppsDialogBuilder.setPositiveButton(
                getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
                        Editor editor = preferences.edit();
                        editor.putBoolean(KEY_ASK_OTHER_APPS, false);
                        editor.commit();

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:Sample%20Publisher"));

                        startActivity(intent);
                    }
                }
            );
            otherAppsDialogBuilder.setNeutralButton(
                getString(R.string.ask_later), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }
            );
            otherAppsDialogBuilder.setNegativeButton(
                getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
                        Editor editor = preferences.edit();
                        editor.putBoolean(KEY_ASK_OTHER_APPS, false);
                        editor.commit();
                    }
                }
            );

            // Kept in a field so onPause can dismiss it.
            mOtherAppsDialog = otherAppsDialogBuilder.create();
            mOtherAppsDialog.show();
        }

        return result;
    }

    private boolean showFeedbackRequest()
    {
        boolean result = false;
        SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
        // The save count is only read here; with SAVES_UNTIL_FEEDBACK at 3, the prompt shows at a
        // count of 3 or more until OK or No stores false.
        int numTimesSaved = preferences.getInt(KEY_NUMBER_TIMES_SAVED, 0);
        boolean askFeedback = preferences.getBoolean(KEY_ASK_FEEDBACK, true);

        if (numTimesSaved >= SAVES_UNTIL_FEEDBACK && askFeedback)
        {
            result = true;
            AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(this);
            feedbackDialogBuilder.setMessage(R.string.feedback_message);
            feedbackDialogBuilder.setCancelable(false);
            feedbackDialogBuilder.setPositiveButton(
                getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
                        Editor editor = preferences.edit();
                        editor.putBoolean(KEY_ASK_FEEDBACK, false);
                        editor.commit();

                        // OK also opens the market page used by the license dialog.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.zenderel.android.screenshotitfull"));

                        startActivity(intent);
                    }
                }
            );
            feedbackDialogBuilder.setNeutralButton(
                getString(R.string.ask_later), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }
            );
            feedbackDialogBuilder.setNegativeButton(
                getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
                        Editor editor = preferences.edit();
                        editor.putBoolean(KEY_ASK_FEEDBACK, false);
                        editor.commit();
                    }
                }
            );

            mFeedbackDialog = feedbackDialogBuilder.create();
            mFeedbackDialog.show();
        }

        return result;
    }

    private void registerReceivers()
    {
        mScreenShotButtonServiceBoundReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Acts only while an overlay size change is waiting; otherwise the broadcast is
                // ignored.
                if (mScreenShotButtonServiceConnection != null)
                {
                    // Reads the stored size (default 50) instead of the listener's value, pushes
                    // it, then releases the short binding and clears the field so the next change
                    // starts a new one.
                    int scale = mPreferenceManager.getSharedPreferences().getInt(
                        KEY_OVERLAY_BUTTON_SIZE, 50);
                    mScreenShotButtonServiceConnection.updateButtonScale(scale);

                    unbindService(mScreenShotButtonServiceConnection);
                    mScreenShotButtonServiceConnection = null;
                }
            }
        };

        // Listens for the "screenshot_it_button_service_bound" action; registration happens once,
        // in the successful onCreate branch.
        registerReceiver(mScreenShotButtonServiceBoundReceiver, new IntentFilter(
            "screenshot_it_button_service_bound"));
    }
}
