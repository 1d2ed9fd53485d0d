/*
 * Shows why a recovery update failed, once SystemUpgradeService starts it with the update_results
 * extra plus result code, recovery message and update type. onCreate loads the system update
 * layout, hides its button bar and installs the preference screen from buildUpdateFailedView. That
 * method turns the numeric code into a text row, adds the recovery message when there is one and
 * pops a modal dialog titled by the update type. A result code of 0 closes the activity at once.
 * The options menu offers an About dialog with the package name and version name.
 */
package com.belnozo.systemupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belnozo.utils.LogUtils;

public class UpgradeFailedActivity extends PreferenceActivity {

	private static String SUB_TAG = "UpgradeFailedActivity";
	/**
	 * Activity context used for resources and dialog builders; set in onCreate before any dialog
	 * can be built.
	 */
	private Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtils.debugLog(SUB_TAG, "onCreate(): +");

		ctx = this;

		Intent intent = getIntent();

		// Launched without the update_results extra, the activity sets neither a layout nor a
		// preference screen.
		if((intent != null) && (intent.hasExtra("update_results")))
		{
			LogUtils.debugLog(SUB_TAG, "onCreate(), update_results = true");

			// Missing extras default to 1, which buildUpdateFailedView maps to the unknown-error
			// text and the firmware-failed title.
			int updateResultCode = intent.getIntExtra("result_code", 1);
			String updateResultMessage = intent.getStringExtra("error_msg");
			int updateResultUpdateType = intent.getIntExtra("update_type", 1);

			LogUtils.debugLog(SUB_TAG, "onCreate(), updateResultCode       = " + updateResultCode);
			LogUtils.debugLog(SUB_TAG, "onCreate(), updateResultMessage    = " + updateResultMessage);
			LogUtils.debugLog(SUB_TAG, "onCreate(), updateResultUpdateType = " + updateResultUpdateType);

			// Only a non-zero code builds the failure screen; 0 means the install succeeded, so
			// there is nothing to report and the activity finishes.
			if(updateResultCode != 0)
			{
				// The layout has to provide a button_bar view, which is hidden before the result
				// rows are set.
				setContentView(R.layout.system_update_activity);
				// Hide the button bar
				View buttonBar = findViewById(R.id.button_bar);
				buttonBar.setVisibility(View.GONE);

				setPreferenceScreen(buildUpdateFailedView(updateResultCode,
	 					     updateResultMessage,
						     updateResultUpdateType));
			}
			else
			{
				LogUtils.errorLog(SUB_TAG, "UpgradeFailedActivity has been invoked but the installation succeded. Exit.");
				finish();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		LogUtils.debugLog(SUB_TAG, "onBackPressed Called");
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.layout.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
			if(item.getItemId() == R.id.option_menu_about)
			{
				String pkgName = getPackageName();
				// versionName of this app's own package; if the lookup throws
				// NameNotFoundException, the catch below returns true and no dialog is shown.
				String version = getPackageManager().getPackageInfo(pkgName, 0).versionName;

				//creates the builder for the dialog
				AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
				bld.setTitle(ctx.getResources().getString(R.string.option_menu_about)); // set the title of the builder

				//fills the body of the dialog box
				String text = pkgName + "\n";
				text += ctx.getResources().getString(R.string.version);
				text += " : "+version;

				bld.setMessage(text); // set the text of the builder
				bld.setCancelable(false).setPositiveButton(ctx.getResources().getString(R.string.system_update_dialog_btn_ok), new DialogInterface.OnClickListener() { // dialog body
					public void onClick(DialogInterface dialog, int id) {
						// Dismisses only the dialog; the activity stays open.
						dialog.cancel();
					}
				});

				AlertDialog alrt = bld.create(); // create the dialog using the builder
				alrt.show(); // show the dialog

				return true; // the item has been handled
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LogUtils.errorLog(SUB_TAG, "Unable to retrieve the package version");
			return true;
		}

		// Items other than About fall through to the default handling.
		return super.onOptionsItemSelected(item); // return the result of default onOptionsItemSelected
	}

	/**
	 * This function is called in order to show the update
	 * error preference screen.
	 *
	 * @param errorCode
	 * @param errorMessage
	 * @param updateType
	 * @return the error preference screen
	 */
	public PreferenceScreen buildUpdateFailedView(int errorCode, String errorMessage, int updateType)
	{
		// The rows go onto a new screen, and the caller has to install the returned screen with
		// setPreferenceScreen for them to appear.
		PreferenceScreen prefSc = getPreferenceManager().createPreferenceScreen(this);

		LogUtils.debugLog(SUB_TAG, "buildUpdateFailedView(): +");

		String errTitle = ctx.getResources().getString(R.string.update_results_err_code_key);
		String errValue;

		// Codes without a case, such as 9 or 40, get the same unknown-error text as 1; for example
		// 22 yields the kernel error text and 30 the factory reset error text.
		switch(errorCode)
		{
			case 1:
				errValue = ctx.getResources().getString(R.string.update_results_err_unknown);
				break;
			case 2:
				errValue = ctx.getResources().getString(R.string.update_results_err_pkg_not_found);
				break;
			case 3:
				errValue = ctx.getResources().getString(R.string.update_results_err_invalid_pkg_format);
				break;
			case 4:
				errValue = ctx.getResources().getString(R.string.update_results_err_power_condition);
				break;
			case 5:
				errValue = ctx.getResources().getString(R.string.update_results_err_signature);
				break;
			case 6:
				errValue = ctx.getResources().getString(R.string.update_results_err_version);
				break;
			case 7:
				errValue = ctx.getResources().getString(R.string.update_results_err_device);
				break;
			case 10:
				errValue = ctx.getResources().getString(R.string.update_results_err_result_parse);
				break;
			case 20:
				errValue = ctx.getResources().getString(R.string.update_results_err_xloader);
				break;
			case 21:
				errValue = ctx.getResources().getString(R.string.update_results_err_bootloader);
				break;
			case 22:
				errValue = ctx.getResources().getString(R.string.update_results_err_kernel);
				break;
			case 23:
				errValue = ctx.getResources().getString(R.string.update_results_err_ramdisk);
				break;
			case 24:
				errValue = ctx.getResources().getString(R.string.update_results_err_recovery);
				break;
			case 25:
				errValue = ctx.getResources().getString(R.string.update_results_err_system);
				break;
			case 30:
				errValue = ctx.getResources().getString(R.string.update_results_err_factory_rst);
				break;
			case 31:
				errValue = ctx.getResources().getString(R.string.update_results_err_enterprise_rst);
				break;
			case 32:
				errValue = ctx.getResources().getString(R.string.update_results_err_device_lock);
				break;
			case 33:
				errValue = ctx.getResources().getString(R.string.update_results_err_device_unlock);
				break;
			default:
				errValue = ctx.getResources().getString(R.string.update_results_err_unknown);
				break;
		}

		Preference errOnPref = new Preference(this);
		errOnPref.setTitle(errTitle);
		errOnPref.setSummary(errValue);
		prefSc.addPreference(errOnPref);

		// The recovery message row is added only for a non-null, non-empty message, under a fixed
		// English title.
		if(errorMessage != null &&
		   !errorMessage.equals(""))
		{
			errOnPref = new Preference(this);
			errOnPref.setTitle("Recovery message");
			errOnPref.setSummary(errorMessage);
			prefSc.addPreference(errOnPref);
		}

		// Same update-type mapping as the success notification in SystemUpgradeService: 3 to 6
		// choose reset, lock or unlock wording, and anything else gets the firmware-failed title.
		String dialogTitle;

		// Set dialog title based on the update performed/failed
		switch(updateType)
		{
			case 3:
				dialogTitle = ctx.getResources().getString(R.string.system_update_results_dialog_fact_rst_failed);
				break;
			case 4:
				dialogTitle = ctx.getResources().getString(R.string.system_update_results_dialog_ent_rst_failed);
				break;
			case 5:
				dialogTitle = ctx.getResources().getString(R.string.system_update_results_dialog_dev_lock_failed);
				break;
			case 6:
				dialogTitle = ctx.getResources().getString(R.string.system_update_results_dialog_dev_unlock_failed);
				break;
			default:
				dialogTitle = ctx.getResources().getString(R.string.system_update_results_dialog_fw_failed);
				break;
		}

		//creates the builder for the dialog
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
		bld.setTitle(dialogTitle); // set the title of the builder

		bld.setCancelable(false).setPositiveButton(ctx.getResources().getString(R.string.system_update_dialog_btn_ok), new DialogInterface.OnClickListener() { // dialog body
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = bld.create(); // create the dialog using the builder
		// The dialog is shown while the screen is still being built, so it sits over the failure
		// rows once onCreate installs them; being non-cancelable, only its OK button dismisses it.
		alert.show();

		return prefSc;
	}
}
