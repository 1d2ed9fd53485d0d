package com.belnozo.systemupdate;

import android.app.Application;
import android.content.Context;

import com.belnozo.systemupdate.updateinterface.UpdatePackageInfo;
import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.utils.LogUtils;

import java.util.ArrayList;

/**
 *	Class ApplicationData.java
 *	This class is a shared data container used for 
 *	temporary storing all kind of necessary data
 *  between Activities and Class objects.
 */

public class ApplicationData extends Application {
	
	static private String SUB_TAG = "ApplicationData";
	
	private static Context mCtx = null;
	private static String mMetadataFileName = null;
	private static String mPackageFileName = null;
	private static UpdatePackageInfo mPackageInfo = null;
	private static Boolean mIsThirdPartyUpdate = false;	/// Flag set when the update is requested by a 3rd party application
	ArrayList<Action> mUserActionList = null; 	/// List of user action

	public void onCreate() {
		super.onCreate();

		LogUtils.debugLog(SUB_TAG, "onCreate(): +");

		mCtx = getApplicationContext();
		mMetadataFileName = null;
		mPackageFileName  = null;
		mPackageInfo      = null;
		mUserActionList = new ArrayList<Action>();
	}

	/**
	 * set the filename of update package
	 * @param filename
	 */
	public static void setUpdatePackageFileName(String filename)
	{
		LogUtils.debugLog(SUB_TAG, "setUpdatePackageFileName(): +");

		mPackageFileName = filename; 
	}

	/**
	 * get the filename of update package
	 * @return the filename of update package
	 */
	public static String getUpdatePackageFileName()
	{
		LogUtils.debugLog(SUB_TAG, "getUpdatePackageFileName(): +");

		return mPackageFileName; 
	}

	/**
	 * set the temp name of "META-INF/com/android/metadata"
	 * @param filename
	 */
	public static void setMetadataFileName(String filename) 
	{
		LogUtils.debugLog(SUB_TAG, "setMetadataFileName(): +");

		mMetadataFileName = filename; 
	}

	/**
	 * add the detailed package info to this object
	 * @param pkgInfo: package detailed info
	 */
	public static void setPackageInfo(UpdatePackageInfo pkgInfo)
	{
		LogUtils.debugLog(SUB_TAG, "setPackageInfo(): +");

		mPackageInfo = pkgInfo;
	}

	/**
	 * get the detailed package info from this object
	 * @return pkgInfo: package detailed info
	 */
	public static UpdatePackageInfo getPackageInfo()
	{
		LogUtils.debugLog(SUB_TAG, "getPackageInfo(): +");
		return mPackageInfo;
	}

	/**
	 * set the update source from the 3rd party application
	 * @param isThirdPartyUpdate: boolean flag
	 */
	public static void setThirdPartyUpdate(Boolean isThirdPartyUpdate)
	{
		LogUtils.debugLog(SUB_TAG, "setThirdPartyUpdate(" + isThirdPartyUpdate + ")");
		mIsThirdPartyUpdate = isThirdPartyUpdate;
	}

	/**
	 * get the update source from the 3rd party application
	 * @return isThirdPartyUpdate: boolean flag
	 */
	public static Boolean getThirdPartyUpdate()
	{
		LogUtils.debugLog(SUB_TAG, "getThirdPartyUpdate() = " + mIsThirdPartyUpdate);
		return mIsThirdPartyUpdate;
	}

	/**
	 * add update action from 3rd party application
	 */
	public void addThirdPartyUserAction(Action action) 
	{
		LogUtils.debugLog(SUB_TAG, "addUserAction(): +");
		mUserActionList.add(action);
	}

	/**
	 * get the list of update actions
	 * @return mUserActionList
	 */
	public ArrayList<Action> getThirdPartyUserActions() 
	{
		LogUtils.debugLog(SUB_TAG, "getUserActions(): +");
		return mUserActionList;
	}

}
