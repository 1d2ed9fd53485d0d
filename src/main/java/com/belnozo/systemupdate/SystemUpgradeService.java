/*
 * Runs each update step that another component requests through a start intent carrying an integer
 * "action" extra and usually a "path" extra naming the package file. onStartCommand rewrites the
 * path onto the media storage folder, then dispatches. The package and pre-install checks hand the
 * file to task classes. The install query records the caller's reset and force-update choices in
 * the shared ApplicationData. Install writes the action file and passes the package to
 * RecoverySystem, and the results step reads the recovery result file. Failures go out as
 * CHECK_CONDITION_ERROR broadcasts carrying an error_code.
 */
package com.belnozo.systemupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.RecoverySystem;

import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.systemupdate.updateinterface.action.types.ForceUpdate;
import com.belnozo.systemupdate.updateinterface.action.types.Reset;
import com.belnozo.utils.FileUtils;
import com.belnozo.utils.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * The SystemUpgradeService handles the actions of the upgrade process
 * (package checks, installation and update results).
 */
public class SystemUpgradeService extends Service {

	private static String SUB_TAG = "SystemUpgradeService";
	private Context mCtx;
	/**
	 * Set only by action 1 and kept across later starts of this service, so an install (action 3)
	 * deletes the metadata file named by the most recent second-level check; it is null until such
	 * a check has run.
	 */
	private String metadataFilename = null;
	/**
	 * The application object cast to ApplicationData; it holds the package info and the
	 * third-party user actions that are read when the action file is written.
	 */
	ApplicationData mApplicationData = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LogUtils.debugLog(SUB_TAG, "onStartCommand(): +");

		// Refreshed on every start before any step, because the private methods and the install
		// thread read these fields rather than taking them as arguments.
		mCtx =  getApplicationContext();
		mApplicationData = (ApplicationData) mCtx;

		// A sticky service restarted by the system receives a null intent, which is ignored here
		// while the service keeps running.
		if(intent != null)
		{

			int action;
			String filePath = null;

			// Retrieve action
			if(!intent.hasExtra("action")) {
				LogUtils.errorLog(SUB_TAG, "onStartCommand(): action extra not present...");
				// Without an action nothing is done, but the service still asks to be restarted if
				// killed.
				return Service.START_STICKY;
			}

			action = intent.getExtras().getInt("action");
			LogUtils.debugLog(SUB_TAG, "action " + action);

			// Retrieve filename
			if(intent.hasExtra("path")) {

				filePath = intent.getExtras().getString("path");
				LogUtils.debugLog(SUB_TAG, "File " + filePath.toString());

				// Map the external storage path to the media storage path for the installation
				if (filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
					filePath = filePath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), SystemUpgradeUtils.MEDIA_STORAGE_DIR);
				else if (filePath.startsWith("/storage/sdcard0"))
					filePath = filePath.replace("/storage/sdcard0", SystemUpgradeUtils.MEDIA_STORAGE_DIR);

				LogUtils.debugLog(SUB_TAG, "Install File Path: " + filePath);
			}
			else {
				// filePath stays null. The check steps below then broadcast error_code 2, install
				// still writes the action file but skips the recovery call, and the results step
				// never uses the path.
				LogUtils.errorLog(SUB_TAG, "path extra not present...");
			}

			// Action codes: 1 second-level check, 2 third-party install query, 3 install, 4
			// first-level check, 5 update results; any other value is only logged.
			switch(action){
				case 1:

					LogUtils.debugLog(SUB_TAG, "action = CHECK_CONDTION_2ND");

					if(intent.hasExtra("metadata_tmp_filename")) {
						metadataFilename = intent.getExtras().getString("metadata_tmp_filename");
					}
					else {
						LogUtils.errorLog(SUB_TAG, "metadata_tmp_filename extra not present...");
					}

					checkCondition2nd(filePath);
					break;
				case 3:

					LogUtils.debugLog(SUB_TAG, "action = INSTALL");
					install(filePath);
					break;
				case 2:

					LogUtils.debugLog(SUB_TAG, "action = INSTALL_UPDATE_QUERY");
					// Marks the update as third-party and drops choices left from an earlier
					// query, so writeActions later writes only the choices gathered from this
					// intent.
					mApplicationData.setThirdPartyUpdate(true);
					mApplicationData.getThirdPartyUserActions().clear();

					if(intent.hasExtra("reset")) {
						int userReset = intent.getExtras().getInt("reset");
						LogUtils.debugLog(SUB_TAG, "userReset: " + userReset);
						// 0 means no reset choice and adds nothing. Any other value is used as an
						// index into the Reset action's value list, and that entry's string value
						// is applied. If the action rejects it, error_code 9 is broadcast and
						// processing still continues to the package check.
						if(userReset != 0) {
							Action reset = Reset.getAction(mCtx);
							if (reset.setUserActionValueByStringValue(reset.valueList.get(userReset).stringValue)) {
								mApplicationData.addThirdPartyUserAction(reset);
							} else {
								Intent resError = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
								resError.putExtra("error_code", 9);
								// Send out the broadcast
								mCtx.sendBroadcast(resError);
							}
						}
					}
					else {
						LogUtils.errorLog(SUB_TAG, "reset extra not present...");
					}

					if(intent.hasExtra("force_update")) {
						int userForceUpdate = intent.getExtras().getInt("force_update");
						LogUtils.debugLog(SUB_TAG, "userForceUpdate: " + userForceUpdate);
						// Handled like reset: a non-zero value indexes the ForceUpdate value list,
						// and a rejected value broadcasts error_code 9 without stopping the step.
						if(userForceUpdate != 0) {
							Action forceUpdate = ForceUpdate.getAction(mCtx);
							if (forceUpdate.setUserActionValueByStringValue(forceUpdate.valueList.get(userForceUpdate).stringValue)) {
								mApplicationData.addThirdPartyUserAction(forceUpdate);
							} else {
								Intent resError = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
								resError.putExtra("error_code", 9);
								// Send out the broadcast
								mCtx.sendBroadcast(resError);
							}
						}
					}
					else {
						LogUtils.errorLog(SUB_TAG, "force_update extra not present...");
					}

					// The content check runs even when a user choice above was rejected.
					checkPackageContent(filePath);
					break;
				case 4:

					LogUtils.debugLog(SUB_TAG, "action = CHECK_CONDTION_1ST");
					checkPackageContent(filePath);
					break;
				case 5:

					LogUtils.debugLog(SUB_TAG, "action = UPDATE_RESULTS");
					updateResults();
					break;
				default:

					LogUtils.errorLog(SUB_TAG, "Unknown action: " + action);
				}
			}

		return Service.START_STICKY;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * This function cares to perform checks (2nd level) prior to config.package installation
	 * @param filePath
	 */
	private void checkCondition2nd(String filePath)
	{

		// A PreInstallOperationsTask is started on the file and this method reads no result back
		// from it; a null path broadcasts error_code 2 instead.
		if(filePath != null)
		{
			PreInstallOperationsTask preInstallTask = new PreInstallOperationsTask(mCtx, new File(filePath));
			preInstallTask.execute();
		}else{
			LogUtils.debugLog(SUB_TAG, "checkCondition2nd() Error");
			// Build intent for broadcasting
			Intent errorIntent = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
			errorIntent.putExtra("error_code", 2);

			// Send out the broadcast
			mCtx.sendBroadcast(errorIntent);
		}



	}

	/**
	 * Writes the action file to persistent memory.
	 *
	 * @return true on success
	 */
	private boolean writeActions()
	{
		boolean result = true;
		Boolean isError = false;

		LogUtils.debugLog(SUB_TAG, "writeActions(): +");
		// Third-party updates pass the user actions collected by action 2 to writeActionFile;
		// otherwise the package's own actions are written. Either failure logs, broadcasts
		// error_code 8 and returns false, which makes install stop before recovery.
		if(mApplicationData.getThirdPartyUpdate())
		{
			if (!mApplicationData.getPackageInfo().actions.writeActionFile(mApplicationData.getThirdPartyUserActions()))
				isError = true;
		}
		else
		{
			if(!mApplicationData.getPackageInfo().actions.writeActionFile())
				isError = true;
		}
		if (isError) {
			LogUtils.errorLog(SUB_TAG, "writeActions: ERROR while writing the action file");
			result = false;
			Intent resError = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
			resError.putExtra("error_code", 8);
			// Send out the broadcast
			mCtx.sendBroadcast(resError);
		}

		return result;
	}

	/**
	 * This function launches the installation process
	 *
	 * @param filePath
	 */
	private void install(final String filePath)
	{
		LogUtils.debugLog(SUB_TAG, "install(): +");

		//Write action file
		if (writeActions()){

			// The metadata file is removed once the action file is written, even when the path is
			// null, and a failed delete is only logged.
			if(!FileUtils.deleteFile(metadataFilename))
				LogUtils.errorLog(SUB_TAG, "SystemUpgradeUtils.deleteFile(" + metadataFilename + ") Failed");


			if(filePath != null)
			{
				// RecoverySystem.installPackage is called on its own thread, away from the main
				// thread that delivers onStartCommand.
				Thread recoveryThread = new Thread() {
					public void run() {

						try {

							File recoveryFile = new File(filePath);
				            RecoverySystem.installPackage(mCtx, recoveryFile);

				            // A successful installPackage reboots the device into recovery, so
				            // this line is reached only if the call returns.
				            LogUtils.errorLog(SUB_TAG, "reboot to install failed");

						} catch (IOException e) {

							// An IOException from installPackage is reported as error_code 11.
							e.printStackTrace();

							// Build intent for broadcasting
							Intent errorIntent = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
							errorIntent.putExtra("error_code", 11);

							// Send out the broadcast
							mCtx.sendBroadcast(errorIntent);
						}
					}
				};
				recoveryThread.start();
			}
		}
		else {
			LogUtils.errorLog(SUB_TAG, "writeActions failed");
		}

	}

	/**
	 * This function cares to perform checks on the package (1st level)
	 * @param filePath
	 */
	private void checkPackageContent(String filePath)
	{

		LogUtils.debugLog(SUB_TAG, "checkPackageContent(): +");

		if(filePath != null)
		{
			// Shared by actions 2 and 4: a CheckPackageContentTask is started on the file and this
			// method reads no result back from it.
			CheckPackageContentTask checkPackageTask = new CheckPackageContentTask(mCtx, new File(filePath));
			checkPackageTask.execute();
		}else{

			LogUtils.errorLog(SUB_TAG, "The file is null!");

			// Build intent for broadcasting
			Intent errorIntent = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
			errorIntent.putExtra("error_code", 2);

			// Send out the broadcast
			mCtx.sendBroadcast(errorIntent);
		}

	}

	/**
	 * This function is called in order to update the package update results
	 * activity
	 */

	private void updateResults()
	{
		int errorCode;	//System update error code
		int updateType; //Update type as factory reset, enterprise reset, ...
		String errorMsg;

		LogUtils.debugLog(SUB_TAG, "updateResults(): +");

		// Reads the recovery results
		RecoveryToAndroid recoveryResult = new RecoveryToAndroid(mCtx, SystemUpgradeUtils.UPDATE_RSLT_PROP, true);

		// Code, type and message all come from the recovery result file under the cache directory,
		// read through RecoveryToAndroid.
		errorCode = recoveryResult.getIntentErrorCode();
		updateType = recoveryResult.getIntentUpdateType();
		errorMsg = recoveryResult.getErrorMessage();

		LogUtils.debugLog(SUB_TAG, "updateResults()- Update type   : " + updateType +
									" Result code   : " + errorCode +
									" Error message : " + errorMsg);

		// Broadcast results to the system.
		Intent intent = new Intent("com.belnozo.systemupgrade.UPDATE_RESULTS");
		intent.putExtra("result_code", errorCode);
		intent.putExtra("error_msg", errorMsg);
		intent.putExtra("update_type", updateType);
		// This broadcast goes out for every outcome, before the success or failure UI is chosen.
		mCtx.sendBroadcast(intent);

		// 0 means success and only posts a notification; any other code opens
		// UpgradeFailedActivity with the same three values.
		if(errorCode == 0)
			// Show a notification telling the user about successful update.
			showUpdateSuccessNotification(updateType);
		else
		{
			LogUtils.debugLog(SUB_TAG, "Starting the System update activity(ErrorCode = " +
					   recoveryResult.getIntentErrorCode() +")");

			// Start the upgrade failed activity in order to show update results.
			Intent uiIntent = new Intent(mCtx, UpgradeFailedActivity.class);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			uiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			uiIntent.putExtra("update_results", true);
			uiIntent.putExtra("result_code", errorCode);
			uiIntent.putExtra("error_msg", errorMsg);
			uiIntent.putExtra("update_type", updateType);
			mCtx.startActivity(uiIntent);
		}
	}

	private void showUpdateSuccessNotification(int updateType)
	{
		// Intent for version activity
		Intent intent = new Intent(mCtx, VersionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification opens VersionActivity, which lists the versions now installed.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		NotificationManager notifyManager =
		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String contentTitle = getResources().getString(R.string.system_update_activity_title);
		String contentText;

		// Update types 3 to 6 pick factory reset, enterprise reset, lock or unlock wording; every
		// other type gets the firmware success text.
		switch(updateType)
		{
			case 3:
				contentText = mCtx.getResources().getString( R.string.system_update_results_dialog_fact_rst_success);
				break;
			case 4:
				contentText = mCtx.getResources().getString( R.string.system_update_results_dialog_ent_rst_success);
				break;
			case 5:
				contentText = mCtx.getResources().getString( R.string.system_update_results_dialog_dev_lock_success);
				break;
			case 6:
				contentText = mCtx.getResources().getString( R.string.system_update_results_dialog_dev_unlock_success);
				break;
			default:
				contentText = mCtx.getResources().getString( R.string.system_update_results_dialog_fw_success);
				break;
		}

		Notification notification =
		        new Notification.Builder(this)
		        .setContentTitle(contentTitle)
		        .setContentText(contentText)
		        .setSmallIcon(R.drawable.inside_pkg_32)
		        .setContentIntent(pendingIntent).build();

		// Sets an ID for the notification, so it can be updated
		int notifyID = 0;

	    // Every success notification uses ID 0, so a newer one replaces the one before it.
	    notifyManager.notify(notifyID, notification);
	}

}
