/*
 * Drives a system update screen through an UpdateStateMachine whose handler is defined inline:
 * getNextState maps each user or service event to a next state from the machine's current state,
 * and processState runs the dialogs, views or service starts for a state. Button clicks, dialog
 * buttons, file picker callbacks, menu items and the back key all turn into state machine events.
 * A broadcast receiver turns the service's progress, finish and error broadcasts into progress
 * dialog updates or further events, and stores the error message and metadata filename that later
 * states read. The chosen package path and parsed package info live on the shared ApplicationData
 * object, and the package info view is rebuilt from it whenever package info is shown.
 */
package com.belnozo.systemupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.belnozo.systemupdate.updateinterface.UpdatePackageInfo;
import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.systemupdate.updateinterface.version.Version;
import com.belnozo.utils.DirUtils;
import com.belnozo.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The UpdateActivity holds the status bar and listens SystemUpgradeService events.
 */
public class UpdateActivity extends PreferenceActivity
{
    /**
     * Log tag passed to every LogUtils call in this activity, including those made from the inner
     * receiver and the anonymous listeners.
     */
    private static String SUB_TAG = "UpdateActivity";
    /**
     * Set in onCreate from the application context; it carries the chosen package file name
     * between the file picker callback, the service intents and the package info view, and
     * supplies the parsed package info that buildOtaVersionView reads.
     */
    ApplicationData         mApplicationData    = null;
    /**
     * Assigned to this activity in onCreate after the state machine is built; processState reads
     * it only in the error states, which cannot be reached before the BEGIN event sent at the end
     * of onCreate.
     */
    private Context         ctx;
    /**
     * One progress dialog reused for every busy state: enableStatusBar shows or dismisses it and
     * refreshStatusBar updates its text and percentage.
     */
    ProgressDialog          mProgressDialog;

    /**
     * Holds the current state; the inline handler reads that state back through this field when it
     * computes a transition.
     */
    private UpdateStateMachine mStateMachine;
    /**
     * Written by the receiver on CHECK_CONDITION_ERROR just before CHECK_FAILURE is raised, then
     * read by processState when it shows the error dialog for FATAL_ERROR or PRE_INSTALL_ERROR.
     */
    private String errorMessage;
    /**
     * Filled from the CHECK_CONDITION_FINISH broadcast and forwarded to the service when pre
     * install operations start, so the check must finish before that step.
     */
    private String packageMetadataTmpFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content layout supplies the button bar and the install button that later steps look
        // up by id.
        setContentView(R.layout.system_update_activity);

        LogUtils.debugLog(SUB_TAG, "Starting the activity");

        // Initialize state machine
        mStateMachine = new UpdateStateMachine(new UpdateStateMachine.StateMachineHandler()
        {
            // Transitions follow one fixed path: BEGIN gives INITIAL, a chosen file gives
            // CHECKING_PKG, SERVICE_CHECK_OK gives SHOW_PKG_INFO, the install button gives
            // PRE_INSTALL_OPERATIONS, SERVICE_PREOPS_OK gives INSTALL_CONFIRMATION_DIALOG, and OK
            // there gives INSTALL. For example, pressing Install while in SHOW_PKG_INFO sends
            // USER_CHOICE_OK, which returns PRE_INSTALL_OPERATIONS.
            @Override
            public UpdateStateMachine.SmState getNextState(UpdateStateMachine.SmEvent evt)
            {
                // Compute the next state based on current state and pressed button.
                UpdateStateMachine.SmState cState = mStateMachine.getCurrentState();

                LogUtils.debugLog(SUB_TAG, "Current state: " + cState + " Processing event : " + evt);

                // Each case either returns a new state right away or breaks to the shared fallback
                // after the switch, which keeps the current state.
                switch(evt)
                {
                    case BEGIN:
                        return UpdateStateMachine.SmState.INITIAL;
                    case USER_CHOICE_OK:
                        if(cState == UpdateStateMachine.SmState.INITIAL)
                        {
                            // We must select a package.
                            return UpdateStateMachine.SmState.CHECKING_PKG;
                        }
                        else if(cState == UpdateStateMachine.SmState.FATAL_ERROR)
                        {
                            // The user pressed OK on the fatal error dialog.
                            // Close the activity.
                            return UpdateStateMachine.SmState.EXIT;
                        }
                        else if(cState == UpdateStateMachine.SmState.PRE_INSTALL_ERROR)
                        {
                            // A Pre Install error occurred
                            // and a dialog will be shown.
                            // The user pressed the "ok" button
                            // on the error dialog.
                            // The available updates are shown again...
                            return UpdateStateMachine.SmState.SHOW_PKG_INFO;
                        }
                        else if(cState == UpdateStateMachine.SmState.SHOW_PKG_INFO)
                        {
                            return UpdateStateMachine.SmState.PRE_INSTALL_OPERATIONS;
                        }
                        else if(cState == UpdateStateMachine.SmState.SELECT_ANOTHER_PKG)
                        {
                            return UpdateStateMachine.SmState.CHECKING_PKG;
                        }
                        else if(cState == UpdateStateMachine.SmState.INSTALL_CONFIRMATION_DIALOG)
                        {
                            return UpdateStateMachine.SmState.INSTALL;
                        }
                        else if(cState == UpdateStateMachine.SmState.SIGNATURE_CHECK_BY_USER_REQUEST_SUCCESS)
                        {
                            return UpdateStateMachine.SmState.SHOW_PKG_INFO;
                        }
                        else
                        {
                            // states
                            // - CHECKING_PKG
                            // - PRE_INSTALL_OPERATIONS
                            // - INSTALL
                            // can be interrupted only with the "BACK" button.
                        }
                        // OK in any state not listed above ends here and falls to the fallback,
                        // which leaves the state unchanged.
                        break;

                    case USER_CHOICE_CANCEL:
                        if(cState == UpdateStateMachine.SmState.INITIAL)
                        {
                            // The user pressed cancel.
                            return UpdateStateMachine.SmState.EXIT;
                        }
                        else if(cState == UpdateStateMachine.SmState.SELECT_ANOTHER_PKG)
                        {
                            // The user pressed cancel.
                            // Go back to updates, keeping the same update.
                            return UpdateStateMachine.SmState.SHOW_PKG_INFO;
                        }
                        else if(cState == UpdateStateMachine.SmState.INSTALL_CONFIRMATION_DIALOG)
                        {
                            // We user does not want to proceed with update installation
                            return UpdateStateMachine.SmState.SHOW_PKG_INFO;
                        }
                        else
                        {
                            // states
                            // - CHECKING_PKG
                            // - SHOW_PKG_INFO
                            // - PRE_INSTALL_OPERATIONS
                            // - INSTALL
                            // have no cancel button.
                        }
                        break;
                    // Returns EXIT whatever the current state, so back always closes the activity,
                    // even while a check or install is running.
                    case USER_CHOICE_BACK:
                        // Whatever state we are in, pressing "BACK" button, shutdown.
                        return UpdateStateMachine.SmState.EXIT;
                    case USER_CHOICE_ON_PKG_FILE_PREFERENCE:
                        if(cState == UpdateStateMachine.SmState.SHOW_PKG_INFO)
                        {
                            return UpdateStateMachine.SmState.SELECT_ANOTHER_PKG;
                        }
                        // States:
                        // - CHECKING_PKG
                        // - PRE_INSTALL_OPERATIONS
                        // - INSTALL
                        // should not enter here because the gui does not show the update
                        break;
                    // Reached from the verify signature menu item; it acts only while package info
                    // is on screen.
                    case USER_CHOICHE_ON_SIGNATURE_VERIFICATION:
                        if(cState == UpdateStateMachine.SmState.SHOW_PKG_INFO)
                        {
                            return UpdateStateMachine.SmState.CHECKING_SIGNATURE_BY_USER_REQUEST;
                        }
                        // States:
                        // - INITIAL
                        // - CHECKING_PKG
                        // - SELECT_ANOTHER_PKG
                        // - PRE_INSTALL_OPERATIONS
                        // - INSTALL
                        // should not enter here because the gui does not show the update
                        break;
                    case SERVICE_CHECK_OK:
                        // The service finished the package check successfully.
                        // The package info can be shown.
                        if(cState == UpdateStateMachine.SmState.CHECKING_PKG)
                        {
                            return UpdateStateMachine.SmState.SHOW_PKG_INFO;
                        }
                        // States
                        // - INITIAL
                        // - SHOW_PKG_INFO
                        // - PRE_INSTALL_ERROR
                        // - FATAL_ERROR
                        // - INSTALL
                        // should not enter here because they are considered states
                        // in which the service is not running, or the check
                        // service has not been started.
                        break;
                    // The same event ends both the pre install step and the signature check the
                    // user asked for; which one applies depends only on the current state.
                    case SERVICE_PREOPS_OK:
                        // The service finished the pre install operations successfully.
                        // We can go on installing this package.
                        if(cState == UpdateStateMachine.SmState.PRE_INSTALL_OPERATIONS)
                        {
                            return UpdateStateMachine.SmState.INSTALL_CONFIRMATION_DIALOG;
                        }
                        if(cState == UpdateStateMachine.SmState.CHECKING_SIGNATURE_BY_USER_REQUEST)
                        {
                            return UpdateStateMachine.SmState.SIGNATURE_CHECK_BY_USER_REQUEST_SUCCESS;
                        }
                        break;
                    // The receiver raises this after it stores errorMessage. A failed package
                    // check is fatal and closes the activity once confirmed. Failures during pre
                    // install operations, the user signature check or install lead to
                    // PRE_INSTALL_ERROR, whose OK returns to the package info view.
                    case CHECK_FAILURE:
                        if(cState == UpdateStateMachine.SmState.CHECKING_PKG)
                        {
                            // If the package check fails, go in fatal error state:
                            // a fatal error will be shown, then the activity will be closed.
                            return UpdateStateMachine.SmState.FATAL_ERROR;
                        }
                        else if(cState == UpdateStateMachine.SmState.PRE_INSTALL_OPERATIONS)
                        {
                            return UpdateStateMachine.SmState.PRE_INSTALL_ERROR;
                        }
                        else if(cState == UpdateStateMachine.SmState.CHECKING_SIGNATURE_BY_USER_REQUEST)
                        {
                            return UpdateStateMachine.SmState.PRE_INSTALL_ERROR;
                        }
                        else if(cState == UpdateStateMachine.SmState.INSTALL)
                        {
                            return UpdateStateMachine.SmState.PRE_INSTALL_ERROR;
                        }
                        // States:
                        // - INITIAL
                        // - SHOW_PKG_INFO
                        // - SELECT_ANOTHER_PKG
                        // should not enter here because they are considered states
                        // in which the service is not running, or the check
                        // service has not been started.
                        break;
                    // Any event without its own case returns EXIT instead of keeping the state.
                    default:
                        LogUtils.errorLog(SUB_TAG, "getNextState: invalid event");
                        return UpdateStateMachine.SmState.EXIT;
                }

                // Every event with no transition for the current state ends here. For example,
                // SERVICE_CHECK_OK arriving while in SHOW_PKG_INFO is logged and the state stays
                // SHOW_PKG_INFO.
                LogUtils.errorLog(SUB_TAG, "getNextState: invalid event: " + evt + " keeping current state " + cState);

                return cState;
            }

            // Runs the UI or service work for a state; long steps show the progress dialog and
            // then wait for a broadcast or user event to move on.
            @Override
            public void processState(UpdateStateMachine.SmState state)
            {
                LogUtils.debugLog(SUB_TAG, "Executing state action for the current state : " + state);

                switch (state)
                {
                    case INITIAL:
                        // The button bar stays hidden until a package has been checked;
                        // SHOW_PKG_INFO makes it visible again.
                        findViewById(R.id.button_bar).setVisibility(View.GONE);
                        showFileChooser();
                        break;
                    // The progress starts at zero with a placeholder text; the receiver's
                    // CHECK_CONDITION_PROGRESS broadcasts then update it.
                    case CHECKING_PKG:
                        enableStatusBar(true);
                        refreshStatusBar(0, "Wait...");
                        startCheckPkgService();
                        break;
                    // Dismisses any progress dialog and replaces the preference screen with a new
                    // one built from the current package info, so picking another package shows
                    // that package's data.
                    case SHOW_PKG_INFO:
                        enableStatusBar(false);
                        findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
                        ((Button)findViewById(R.id.installBtn)).setText("Install Update");
                        setPreferenceScreen(buildOtaVersionView());
                        break;
                    case SELECT_ANOTHER_PKG:
                        showFileChooser();
                        break;
                    // No progress reset here, unlike the other busy states; only
                    // SIGN_VERIFY_PROGRESS broadcasts set the message and percentage.
                    case CHECKING_SIGNATURE_BY_USER_REQUEST:
                        enableStatusBar(true);
                        startSignatureVerificationByUser();
                        break;
                    case SIGNATURE_CHECK_BY_USER_REQUEST_SUCCESS:
                        enableStatusBar(false);
                        showSignatureCheckByUserRequestSuccessDialog();
                        break;
                    case PRE_INSTALL_OPERATIONS:
                        enableStatusBar(true);
                        refreshStatusBar(0, "Wait...");
                        startPreOperationService();
                        break;
                    case INSTALL_CONFIRMATION_DIALOG:
                        enableStatusBar(false);
                        showConfirmInstallationDialog();
                        break;
                    // The progress dialog is dismissed before the install service starts, so no
                    // progress is shown for this step.
                    case INSTALL:
                        enableStatusBar(false);
                        startInstallService();
                        break;
                    case FATAL_ERROR:
                    // Both error states show the same dialog; only getNextState decides whether
                    // its OK leads to EXIT or back to SHOW_PKG_INFO.
                    case PRE_INSTALL_ERROR:
                        enableStatusBar(false);
                        showFailureDialog(ctx.getResources().getString(R.string.system_update_failed_title), errorMessage);
                        break;
                    case EXIT:
                        // Reached on back, on cancel in the first file picker, on OK after a fatal
                        // error, and on any event getNextState does not know.
                        finish();
                        break;
                    default:
                        LogUtils.errorLog(SUB_TAG, "Unknown Status");
                        break;
                }
            }
        });

        ctx = this;
        mApplicationData = (ApplicationData)getApplicationContext();
        // Resets this flag on the shared application object each time the activity is created.
        mApplicationData.setThirdPartyUpdate(false);

        /********* PROGRESS_BAR **********/
        mProgressDialog = new ProgressDialog(ctx);

        // On click listener for the install button.
        Button installBtn = (Button) findViewById(R.id.installBtn);
        // The install button only sends OK; getNextState decides what that means in the current
        // state.
        installBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_OK);
            }
        });

        // Delete older preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Clears every entry in the default shared preferences before any view is built, so values
        // stored by an earlier run do not carry over.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        // Register to service events.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
        intentFilter.addAction("com.belnozo.systemupgrade.VERIFY_FINISH");
        intentFilter.addAction("com.belnozo.systemupgrade.CHECK_CONDITION_FINISH");
        intentFilter.addAction("com.belnozo.systemupgrade.SIGN_VERIFY_PROGRESS");
        intentFilter.addAction("com.belnozo.systemupgrade.CHECK_CONDITION_PROGRESS");
        // On Android 13 and later the receiver is registered as not exported, so broadcasts sent
        // by other apps do not reach it; older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mReceiver, intentFilter);
        }

        // Simulate first event to put state machine in a initial state
        mStateMachine.processEvent(UpdateStateMachine.SmEvent.BEGIN);
    }

    /**
     * The broadcast receiver that receives messages from the system upgrade services.
     */
    private final BroadcastReceiver mReceiver = new SystemUpgradeBroadcastReceiver();

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Unregisters the receiver registered in onCreate and then empties the app cache directory.
     * Any exception from the delete is printed and swallowed so that destruction still completes.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        unregisterReceiver(mReceiver);

        try {
            DirUtils.deleteDir(ctx.getCacheDir());
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Does not call the superclass, so back never closes the activity directly; the BACK event
     * maps to EXIT in every state, and processState calls finish.
     */
    @Override
    public void onBackPressed()
    {
        LogUtils.debugLog(SUB_TAG, "onBackPressed Called");
        mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_BACK);
    }

    /**
     * Shows a failure dialog: if the user presses OK, the state machine receives USER_CHOICE_OK.
     */
    private void showFailureDialog(String title, String message)
    {
        if(!isFinishing())
        {
            new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.system_update_dialog_btn_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_OK);
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    return false;
                }
            })
            .show();
        }
        else
        {
            LogUtils.errorLog(SUB_TAG, "showFailureDialog: isFinishing!, skiping dialog");
        }
    }

    /**
     * Shown after a user-requested signature check succeeds; its OK moves
     * SIGNATURE_CHECK_BY_USER_REQUEST_SUCCESS back to SHOW_PKG_INFO.
     */
    private void showSignatureCheckByUserRequestSuccessDialog()
    {
        if(!isFinishing())
        {
            new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_signature_verification_success_title)
            .setMessage(R.string.dialog_signature_verification_success_message)
            .setPositiveButton(R.string.system_update_dialog_btn_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_OK);
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    return false;
                }
            })
            .show();
        }
        else
        {
            LogUtils.errorLog(SUB_TAG, "showFailureDialog: isFinishing!, skiping dialog");
        }
    }

    /**
     * Used both for the first pick and for picking another package. Choosing a file stores its
     * path and sends OK, which leads to CHECKING_PKG in either case. Cancel sends
     * USER_CHOICE_CANCEL: from INITIAL that exits, and from SELECT_ANOTHER_PKG it returns to the
     * package info already shown.
     */
    private void showFileChooser()
    {
        FilePicker filePicker = new FilePicker(this, new FilePicker.SimpleFileDialogListener()
        {
            @Override
            public void onChosenDir(String chosenDir)
            {
                LogUtils.debugLog(SUB_TAG, "File Uri: " + chosenDir);

                try
                {
                    // The path must be stored before the event, because CHECKING_PKG reads it at
                    // once to build the service intent.
                    mApplicationData.setUpdatePackageFileName(chosenDir);
                    LogUtils.debugLog(SUB_TAG, "packageFilename: " + mApplicationData.getUpdatePackageFileName());
                    mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_OK);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            @Override
            public void onCancel()
            {
                mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_CANCEL);
            }
        });

        filePicker.setType(0, true);
        filePicker.launch();
    }

    /**
     * Shows the shared dialog with a maximum of 100 and no cancel, so the user cannot dismiss it
     * while a step runs; passing false dismisses it.
     */
    void enableStatusBar(boolean enabled)
    {
        if(enabled)
        {
            mProgressDialog.setMax(100);
            mProgressDialog.setTitle("Wait...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        else
        {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Progress values are read against the maximum of 100 set in enableStatusBar, so 50 fills half
     * the bar.
     */
    void refreshStatusBar(int progress, String message)
    {
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgress(progress);
    }

    /**
     * Starts the service with action code 4 and the chosen package path; the result comes back as
     * CHECK_CONDITION_PROGRESS, CHECK_CONDITION_FINISH or CHECK_CONDITION_ERROR broadcasts handled
     * by the receiver.
     */
    private void startCheckPkgService()
    {
        Intent service = new Intent(ctx, SystemUpgradeService.class);
        service.putExtra("action", 4);
        service.putExtra("path",mApplicationData.getUpdatePackageFileName());
        ctx.startService(service);
    }

    /**
     * Sends action code 1 with the package path and the metadata filename stored from
     * CHECK_CONDITION_FINISH. The state machine leaves PRE_INSTALL_OPERATIONS on SERVICE_PREOPS_OK
     * or CHECK_FAILURE.
     */
    private void startPreOperationService()
    {
        Intent service = new Intent(this, SystemUpgradeService.class);
        service.putExtra("action", 1);
        service.putExtra("path", mApplicationData.getUpdatePackageFileName());
        service.putExtra("metadata_tmp_filename", packageMetadataTmpFilename);
        ctx.startService(service);
    }

    /**
     * Sends action code 3 with the package path; a CHECK_CONDITION_ERROR broadcast in INSTALL
     * leads to PRE_INSTALL_ERROR.
     */
    private void startInstallService()
    {
        Intent service = new Intent(this, SystemUpgradeService.class);
        LogUtils.debugLog(SUB_TAG, "Install File Path: " + mApplicationData.getUpdatePackageFileName());
        service.putExtra("action", 3);
        service.putExtra("path",mApplicationData.getUpdatePackageFileName());
        startService(service);
    }

    /**
     * Runs PreInstallOperationsTask directly on the chosen file rather than starting the service.
     * The state machine leaves CHECKING_SIGNATURE_BY_USER_REQUEST only when VERIFY_FINISH or
     * CHECK_CONDITION_ERROR broadcasts arrive.
     */
    private void startSignatureVerificationByUser()
    {
        String filePath = mApplicationData.getUpdatePackageFileName();
        LogUtils.debugLog(SUB_TAG,"File is: " + filePath);

        // new File throws NullPointerException on a null path; this state is reached only from
        // SHOW_PKG_INFO, after a file has been chosen.
        PreInstallOperationsTask task = new PreInstallOperationsTask(
                this.getApplicationContext(),
                new File(filePath),
                true,
                false,
                false);

        task.execute();
    }


    /**
     * Show a confirm dialog to confirm the installation process.
     */
    private void showConfirmInstallationDialog()
    {
        // Not cancelable, so only its two buttons leave INSTALL_CONFIRMATION_DIALOG: OK leads to
        // INSTALL and Cancel back to SHOW_PKG_INFO.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ctx.getResources().getString(R.string.confirm_installation_dialog_title))
                .setMessage(ctx.getResources().getString(R.string.confirm_installation_dialog_message))
                .setCancelable(false)
                .setPositiveButton(ctx.getResources().getString(R.string.system_update_dialog_btn_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_OK);
                    }
                })
                .setNegativeButton(ctx.getResources().getString(R.string.system_update_dialog_btn_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_CANCEL);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.layout.option_menu_update_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The about item builds a dialog from the package name and its version name; if the package
     * lookup fails, nothing is shown and the item still counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.option_menu_about)
        {
            try
            {
                String packageName = getPackageName();
                String versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
                AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
                bld.setTitle(ctx.getResources().getString(R.string.option_menu_about));
                String message = packageName + "\n";
                message += ctx.getResources().getString(R.string.version) + " : " + versionName;

                bld.setMessage(message);
                bld.setCancelable(false)
                        .setPositiveButton(ctx.getResources().getString(R.string.system_update_dialog_btn_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                AlertDialog alrt = bld.create();
                alrt.show();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                LogUtils.debugLog(SUB_TAG, "Unable to retrieve the package version");
            }
            return true;
        }
        else if(id == R.id.option_menu_verify_signature)
        {
            // Has an effect only in SHOW_PKG_INFO; in any other state getNextState logs the event
            // and keeps the state. The call then falls through to the superclass handler.
            mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICHE_ON_SIGNATURE_VERIFICATION);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Build the package info view.
     */
     public PreferenceScreen buildOtaVersionView()
     {
        PreferenceScreen root;

        root = getPreferenceManager().createPreferenceScreen(this);

        UpdatePackageInfo pkgInfo = mApplicationData.getPackageInfo();

        // General info category.
        PreferenceCategory generalInfoCategory = new PreferenceCategory(this);
        generalInfoCategory.setTitle(ctx.getResources().getString(R.string.package_info_general_info_category));
        root.addPreference(generalInfoCategory);

        // Filename.
        Preference prefFilename = new Preference(this);
        prefFilename.setTitle("File");
        prefFilename.setSummary(mApplicationData.getUpdatePackageFileName());
        // Tapping the file row sends the event that moves SHOW_PKG_INFO to SELECT_ANOTHER_PKG,
        // which reopens the file picker.
        prefFilename.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick (Preference preference)
            {
                LogUtils.debugLog(SUB_TAG, "On filename preference");
                mStateMachine.processEvent(UpdateStateMachine.SmEvent.USER_CHOICE_ON_PKG_FILE_PREFERENCE);

                return true;
            }
        });
        root.addPreference(prefFilename);

        // Versions.
        ArrayList<Version> otaPartitionVersions = pkgInfo.versions.getPartitionsVersionsInsideOta();
        // With a null partition list no version rows or components category are added at all, not
        // even the main or Android version.
        if (otaPartitionVersions != null)
        {
            // Main Version.
            Version mainVersion = pkgInfo.versions.getMainVersion();
            if (mainVersion != null)
            {
                Preference prefMainVersion = new Preference(this);
                prefMainVersion.setTitle(mainVersion.label);
                prefMainVersion.setSummary("Current: " + mainVersion.systemVal + "\n" + "Package: " + mainVersion.otaVal);
                root.addPreference(prefMainVersion);
            }

            // Android Version.
            Version androidVersion = pkgInfo.versions.getAndroidVersion();
            if (androidVersion != null)
            {
                Preference prefAndroidVersion = new Preference(this);
                prefAndroidVersion.setTitle(androidVersion.label);
                prefAndroidVersion.setSummary("Current: " + androidVersion.systemVal + "\n" + "Package: " + androidVersion.otaVal);
                root.addPreference(prefAndroidVersion);
            }

            // Components category.
            PreferenceCategory subComponentsCategory = new PreferenceCategory(this);
            subComponentsCategory.setTitle(ctx.getResources().getString(R.string.package_info_package_components_category));
            root.addPreference(subComponentsCategory);

            // Components
            for (Version version : otaPartitionVersions)
            {
                Preference pref = new Preference(this);
                pref.setTitle(version.label);
                pref.setSummary("Current: " + version.systemVal + "\n" + "Package: " + version.otaVal);
                pref.setIcon(R.drawable.inside_pkg_32_only_green);
                root.addPreference(pref);
            }
        }

        ArrayList<Action> actions = pkgInfo.actions.getActions();
        // The options category header is added whenever the action list is not null, even if every
        // action is then skipped below.
        if(actions != null)
        {
            // Options category.
            PreferenceCategory optionsCategory = new PreferenceCategory(this);
            optionsCategory.setTitle(ctx.getResources().getString(R.string.package_info_package_actions));
            root.addPreference(optionsCategory);

            // Options.
            for (final Action action : actions)
            {
                // If no partition versions are present, hide the actions that are not inside the OTA.
                if(otaPartitionVersions == null)
                {
                    if(!action.isInsideOta())
                    {
                        LogUtils.debugLog(SUB_TAG, "buildOtaVersionView: The action: " + action.key + " will be hide to the user");
                        continue;
                    }
                }

                final ListPreference pref = new ListPreference(this);
                pref.setTitle(action.label);
                pref.setSummary(action.value.label);

                // Entries show the value labels, while entry values are the list indices as
                // strings, so the change listener can map a choice back to valueList. With labels
                // "A" and "B" the values are "0" and "1", and picking "B" gives newValue "1",
                // which is index 1.
                CharSequence[] entryList = new CharSequence[action.valueList.size()];
                for (int i = 0; i < action.valueList.size(); ++i)
                {
                    entryList[i] = action.valueList.get(i).label;
                }

                CharSequence[] valueList = new CharSequence[action.valueList.size()];
                for (int i = 0; i < action.valueList.size(); ++i)
                    valueList[i] = String.valueOf(i);

                // Show preference as editable only if the action is editable by the user
                if(action.isEditableByUser())
                {
                    pref.setEntries(entryList);
                    pref.setEntryValues(valueList);
                    pref.setEnabled(true);
                    pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange (Preference preference, Object newValue)
                        {
                            // newValue is one of the index strings built above, so it parses to a
                            // valid index into valueList.
                            int index = Integer.parseInt(newValue.toString());
                            String val = action.valueList.get(index).label;

                            LogUtils.debugLog(SUB_TAG, "Selected: index=" + index + " label=" + val);

                            // The summary changes only when the action accepts the chosen value's
                            // stringValue; returning true lets the preference take the new value
                            // either way.
                            if(action.setUserActionValueByStringValue(action.valueList.get(index).stringValue))
                            {
                                preference.setSummary(val);
                            }

                            return true;
                        }
                    });
                }
                else
                {
                    // Read-only actions get no entries or listener, so the row shows only its
                    // current label and icon.
                    pref.setEnabled(false);
                    pref.setIcon(R.drawable.inside_pkg_32_only_green);
                }

                root.addPreference(pref);
            }
        }

        return root;
    }

    /**
     * The {@code BroadcastReceiver} to handle the SystemUpgradeService messages.
     */
    private class SystemUpgradeBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            LogUtils.debugLog(SUB_TAG, "SystemUpgradeBroadcastReceiver: received " + action + " action");

            // Both progress actions carry a progress percentage and a message for the shared
            // progress dialog.
            if (action.equals("com.belnozo.systemupgrade.SIGN_VERIFY_PROGRESS") || action.equals("com.belnozo.systemupgrade.CHECK_CONDITION_PROGRESS"))
            {
                int progress = intent.getExtras().getInt("progress");
                String msg = intent.getExtras().getString("message");
                refreshStatusBar(progress, msg);
                LogUtils.debugLog(SUB_TAG, "Status Bar progress " + progress);
            }
            else if (action.equals("com.belnozo.systemupgrade.VERIFY_FINISH"))
            {
                LogUtils.debugLog(SUB_TAG, "VERIFY_FINISH action");
                // Moves PRE_INSTALL_OPERATIONS to the install confirmation and
                // CHECKING_SIGNATURE_BY_USER_REQUEST to its success dialog.
                mStateMachine.processEvent(UpdateStateMachine.SmEvent.SERVICE_PREOPS_OK);
            }
            else if (action.equals("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR"))
            {
                int errorCode = intent.getExtras().getInt("error_code");
                LogUtils.debugLog(SUB_TAG, "CheckConditionError action: Error code " + errorCode);

                // Maps the service error code to a string resource. A missing extra reads as 0,
                // and 0, 8, 9 or any other unlisted code falls to the default branch, which logs
                // it and uses the unknown error message.
                switch(errorCode)
                {
                    case 1:
                        errorMessage = ctx.getString(R.string.system_update_check_error_uknown);
                        break;
                    case 2:
                        errorMessage = ctx.getString(R.string.system_update_check_error_pkg_not_found);
                        break;
                    case 3:
                        errorMessage = ctx.getString(R.string.system_update_check_error_invalid_pkg);
                        break;
                    case 4:
                        errorMessage = ctx.getString(R.string.system_update_check_error_power_condition_fail);
                        break;
                    case 5:
                        errorMessage = ctx.getString(R.string.system_update_check_error_signature_fail);
                        break;
                    case 6:
                        errorMessage = ctx.getString(R.string.system_update_check_error_wrong_version);
                        break;
                    case 7:
                        errorMessage = ctx.getString(R.string.system_update_check_error_wrong_device);
                        break;
                    case 10:
                        errorMessage = ctx.getString(R.string.system_update_check_error_no_disk_space);
                        break;
                    case 11:
                        errorMessage = ctx.getString(R.string.system_update_check_error_install_command_error);
                        break;
                    case 12:
                        errorMessage = ctx.getString(R.string.system_update_check_error_not_applicable);
                        break;
                    default:
                        LogUtils.errorLog(SUB_TAG, "Unhandled error code " + errorCode);
                        errorMessage = ctx.getString(R.string.system_update_check_error_uknown);
                        break;
                }

                // Sent after errorMessage is set, so the error dialog shown by processState has
                // the message to show.
                mStateMachine.processEvent(UpdateStateMachine.SmEvent.CHECK_FAILURE);
            }
            else if (action.equals("com.belnozo.systemupgrade.CHECK_CONDITION_FINISH"))
            {
                LogUtils.debugLog(SUB_TAG, "CHECK_CONDITION_FINISH action");
                // Stored before SERVICE_CHECK_OK so the filename is ready when the user later
                // starts pre install operations.
                packageMetadataTmpFilename = intent.getExtras().getString("metadata_tmp_filename");
                mStateMachine.processEvent(UpdateStateMachine.SmEvent.SERVICE_CHECK_OK);
            }
        }
    }
}
