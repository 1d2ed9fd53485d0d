package com.belnozo.systemupdate;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RecoverySystem;
import android.os.StatFs;

import com.belnozo.utils.LogUtils;

import java.io.File;

/**
 * PreInstallOperationsTask class executes the pre install checks 
 * (power condition, cache space, signature) requested by the user
 *
 */
public class PreInstallOperationsTask extends AsyncTask<Void,Integer,Boolean> {

	/**
	 * PRIVATE DATA MEMBERS
	 */
    private static String TAG = "PreInstallOperationsTask";
    private int mErrorCode = 1;
    private String mProgressMessage = "";
	private final Context mContext;
    private File mFile;
    
	ApplicationData mApplicationData = null;

	private Boolean mUserSigCheckRq = false;
    private Boolean mUserPwrCheckRq = false;
    private Boolean mUserSpaceCheckRq = false;
    
	/*
	 * PreInstallOperationsTask() constructor
	 */ 
	public PreInstallOperationsTask(Context ctx, File file) {
		this.mContext = ctx;
		this.mFile = file;
		this.mApplicationData = ((ApplicationData)mContext);
	}
	
    /**
	 * PreInstallOperationsTask() constructor
	 */ 
	public PreInstallOperationsTask(Context ctx, File file, Boolean signatureCheck, Boolean powerCheck, Boolean spaceCheck) {
		this.mContext 		 = ctx;
		this.mFile 			 = file;
		this.mApplicationData = ((ApplicationData)mContext);
		
		//sets user's choiches
		this.mUserSigCheckRq = signatureCheck;
		this.mUserPwrCheckRq = powerCheck;
		this.mUserSpaceCheckRq = spaceCheck;		
	}
	
	/**
	 * When calling PreInstallOperationsTask().execute(args) starts a new thread asynchronously.
	 * 
	 * AC is plugged in --> we don't need to check the battery level
	 * USB is plugged in --> we check the battery level
	 * 
	 * isAutoMode = true  --> all of powerCheck, spaceCheck, signatureCheck are false, no check is performed
	 * isAutoMode = false --> only the checks whose flag is true are performed
	 * 
	 * return true --> all verifications are ok
	 * return false --> something of the requested are failed
	 */
	@Override
    protected Boolean doInBackground(Void... params) {
		//Toggles for default mode
		Boolean isAutoMode = (mUserSigCheckRq || mUserPwrCheckRq || mUserSpaceCheckRq) ? false : true;
		Boolean isPowerCheck = isAutoMode ? false : mUserPwrCheckRq;
		Boolean isCacheSpaceCheck = isAutoMode ? false : mUserSpaceCheckRq;
		Boolean isVerifySign = isAutoMode ? false : mUserSigCheckRq;
		
		//Improve user interface
		if(!isPowerCheck && !isVerifySign && !isCacheSpaceCheck) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		//------- POWER CHECK -------
		if(isPowerCheck) {
			mProgressMessage = mContext.getResources().getString(R.string.status_bar_checking_power_conditions);
			
			publishProgress(0);
			
			//Improve visual rendering
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(!checkPowerCondition(mFile))
				return false;
		}
		
		//------- CACHE SPACE CHECK -------
		if(isCacheSpaceCheck) {
			mProgressMessage = mContext.getResources().getString(R.string.status_bar_checking_cache_space);
			publishProgress(0);
			
			//Improve visual rendering
			try {
					Thread.sleep(500);
			} catch(InterruptedException e) {
					e.printStackTrace();
			}
			if(!checkCacheSpace(mFile))
				return false;
		}

		//------ SIGNATURE VERIFICATION -----
		if(isVerifySign) {
			mProgressMessage = mContext.getResources().getString(R.string.status_bar_checking_signature);
			publishProgress(0);
			
			//Improve visual rendering
			try {
					Thread.sleep(500);
			} catch (InterruptedException e) {
					e.printStackTrace();
			}
			if(!verifySignature())
				return false;
		}
		
		return true;
    }

	@Override
    protected void onPreExecute() {
		LogUtils.debugLog(TAG, "onPreExecute(): +");
	}
    
	@Override
	protected void onProgressUpdate(Integer ... progress) { 
		int value = progress[0];

		Intent progressIntent = new Intent("com.belnozo.systemupgrade.SIGN_VERIFY_PROGRESS");
		progressIntent.putExtra("progress", value);
		progressIntent.putExtra("message", mProgressMessage);

		mContext.sendBroadcast(progressIntent);
	}

	@Override
    protected void onPostExecute(Boolean result) {

		if(result) {
			LogUtils.debugLog(TAG, "onPostExecute(): Pre install operations success"); 

			if(mApplicationData.getThirdPartyUpdate()) {
				//-----------------------------------------------------------------------------
				//-------------------------- send to service --------------------------------
				//-----------------------------------------------------------------------------
				Intent  intent  = new Intent(mContext, SystemUpgradeService.class);
				intent.putExtra("action", 3);
				intent.putExtra("path",   mFile.getAbsolutePath());
				mContext.startService(intent);

			} else {
				//-----------------------------------------------------------------------------
				//---------------- send signature verification result event -------------------
				//-----------------------------------------------------------------------------
				Intent startUpdateIntent = new Intent("com.belnozo.systemupgrade.VERIFY_FINISH");
				startUpdateIntent.putExtra("pathInstallFile", mFile.getAbsolutePath());
				mContext.sendBroadcast(startUpdateIntent);
			}
		}
		else {

			//-----------------------------------------------------------------------------
			//------------------ notify errors and cancel upgrade process -----------------
			//-----------------------------------------------------------------------------
		    Intent intent = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
			intent.putExtra("error_code", mErrorCode); 

			mContext.sendBroadcast(intent);
			
			LogUtils.errorLog(TAG, "onPostExecute(): Pre install operations FAILED!"); 
		}      
	}  

	/*
	 * checkCacheSpace() -- check if cache FS is big enough for the update file
	 * 
	 * @param file: Update File
	 */
	private boolean checkCacheSpace(File file) {
		LogUtils.debugLog(TAG, "checkCacheSpace(): +");

		final File cacheDirectory = Environment.getDownloadCacheDirectory();
		final StatFs stat = new StatFs(cacheDirectory.getPath());
		final long spaceOnCacheFs = (long) stat.getBlockSize() * stat.getAvailableBlocks(); 
		final long updateFileLen = file.length();

		if( updateFileLen > spaceOnCacheFs ) {
			mErrorCode = 10;
			return false;
		}
		else {
			return true;
		}
	}

	/*
	 * verifySignature() -- verify package signature
	 */
	private Boolean verifySignature() {
		LogUtils.debugLog(TAG, "verifySignature(): +"); 
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SystemUpgradeVerifier");
		wl.acquire();


		try {
 			RecoverySystem.verifyPackage(mFile, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			mErrorCode = 5;
			wl.release();
			return false; //Error in zip file signature
		}

		wl.release();

		return true;
	} 
	
	/*
	 * this function checks the power condition as follows
	 * -if device is NOT plugged --> return false
	 * -if device is plugged via AC power level is always ok --> return true
	 * -if device is plugged via USB and current batter level is >= 20% --> return true
	 * -if device is plugged via USB and current batter level is < 20% --> return false
	 */
	private boolean checkPowerCondition(File updateFile) {
		LogUtils.debugLog(TAG, "checkPowerCondition(): +");

		//if AC is off check USB
		if(!isACPlugged()) {
			
			//if USB is off too return false
			if(!isUSBPlugged()) {
				LogUtils.errorLog(TAG, "Both AC charger and USB cable are not plugged");
				mErrorCode = 4; 
				return false;
			} else {
				float battLevel = getBatteryLevel();
				LogUtils.infoLog(TAG, "Battery level is " + battLevel);

				if(battLevel < 20) {
					LogUtils.errorLog(TAG, "USB Cable Plugged but battery too low");
					mErrorCode = 4;
					return false;
				}
			}
		}
		return true;
	}

	/*
	 * getBatteryLevel() -- This function checks the battery charging level
	 * 
	 * return battPercent: current charging level with an internal scale [0-100]
	 */
	private float getBatteryLevel() {
		Intent batteryIntent  = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		float battPercent = 50;
	
		if(rawLevel != -1 && scale != -1) {
			battPercent = ((float)rawLevel / scale) * 100;
		}

		return battPercent;
	}
	
	/*
	 * isACPlugged() -- checks if AC charger is plugged
	 * 
	 * return true if AC charger is plugged
	 */
	private boolean isACPlugged() {
		boolean isPlugged = true;
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);		
		Intent batteryStatus = mContext.registerReceiver(null, ifilter);
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		
		if(chargePlug == BatteryManager.BATTERY_PLUGGED_AC)		
			LogUtils.infoLog(TAG, "AC is plugged");
		else {
			LogUtils.infoLog(TAG, "AC is not plugged");
			isPlugged = false;
		}
		
		return isPlugged;
	}
	
	/*
	 * isUSBPlugged -- checks if USB is connected
	 */
	private boolean isUSBPlugged() {
		boolean isPlugged = false;
		
		Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));		
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		
		if(chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {	
			isPlugged = true; 
			LogUtils.infoLog(TAG, "USB is plugged");
			
		} else {
			LogUtils.infoLog(TAG, "USB is not plugged");
		}

		return isPlugged; 
	}
}
