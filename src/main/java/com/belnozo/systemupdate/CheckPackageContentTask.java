/*
 * Checks an update package on a background thread and reports the result by broadcast or by
 * starting the upgrade service. doInBackground runs two steps in order and stops at the first
 * failure. checkZipFileContent extracts the package's metadata entry into a temp file.
 * checkMetadataFile then parses that file into UpdatePackageInfo and tests it. Each step sends a
 * progress broadcast first, and each failure sets mErrorCode for onPostExecute to report. The
 * metadata path and package info are also stored in ApplicationData's static fields for other
 * classes to read.
 */
package com.belnozo.systemupdate;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.belnozo.systemupdate.updateinterface.UpdatePackageInfo;
import com.belnozo.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * CheckPackageContentTask class executes a check on the loaded package 
 * and extracts its metadata
 *
 */
public class CheckPackageContentTask extends AsyncTask<Void,Integer,Boolean> {

	private final Context    mContext;
	/**
	 * The package to check; a success result passes its absolute path to SystemUpgradeService.
	 */
	private File 			 mFile;
	/**
	 * Set by unzip only when the metadata entry is extracted; checkMetadataFile and onPostExecute
	 * read it afterwards.
	 */
	private File 			 mTxtFile;
	private final String SUB_TAG = "CheckPackageContentTask";
	private String errorMessage = "";
	private String mProgressMessage = "";
	ApplicationData mApplicationData = null;
	/**
	 * Stays 1 unless a check overwrites it: 2 for a missing file, 3 for an unreadable or invalid
	 * package, 12 for a package not applicable to this device.
	 */
	private int mErrorCode = 1;

	public CheckPackageContentTask(Context ctx, File file) {
		mContext = ctx;
		// The cast means ctx must be the ApplicationData instance, such as the application
		// context; any other Context throws ClassCastException here.
		mApplicationData = ((ApplicationData)mContext);
		mFile = file;
		errorMessage = "";
	}

	protected void onPreExecute() {
		LogUtils.debugLog(SUB_TAG, "onPreExecute(): +");

		errorMessage = "";
	}

	@Override
	protected Boolean doInBackground(Void ... params) {

		// mProgressMessage carries the step text; the published value is always 0, so receivers
		// tell the steps apart only by the message.
		mProgressMessage = mContext.getResources().getString(R.string.status_bar_checking_pkg_content);
		publishProgress(0);  
		
		//Improve visual rendering
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Returning here skips the metadata step, so mTxtFile may still be null when extraction
		// fails.
		if(!checkZipFileContent(mFile)) return false;
		
		mProgressMessage = mContext.getResources().getString(R.string.status_bar_checking_metadata);
		publishProgress(0);
		
		//Improve user experience 
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(!checkMetadataFile(mTxtFile)) return false;
		
		return true;
	}

	/**
	 * Runs on the UI thread and sends each progress event as a broadcast rather than updating a
	 * view directly.
	 */
	protected void onProgressUpdate(Integer ... progress) {
		int value = progress[0];
		Intent progressIntent = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_PROGRESS");
		progressIntent.putExtra("progress", value);
		progressIntent.putExtra("message", mProgressMessage);
		mContext.sendBroadcast(progressIntent);
	}

	protected void onPostExecute(Boolean isZipFolderOk) {
		if(isZipFolderOk) {
			// The third-party flag picks the follow-up: a service start when set, otherwise a
			// broadcast for the caller's own screen.
			if(mApplicationData.getThirdPartyUpdate()) {

				Intent  intent  = new Intent(mContext, SystemUpgradeService.class);
				// Both steps passed, so mTxtFile is non-null and its path is safe to read here.
				intent.putExtra("action", 1);
				intent.putExtra("path",   mFile.getAbsolutePath());
				intent.putExtra("metadata_tmp_filename",   mTxtFile.getAbsolutePath());
				mContext.startService(intent);

			} else {

				Intent intent = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_FINISH");
				intent.putExtra("metadata_tmp_filename",   mTxtFile.getAbsolutePath());
				mContext.sendBroadcast(intent);
			}
		}
		else {
			LogUtils.errorLog(SUB_TAG, "CheckPackageContentTask Failed!");

			//-----------------------------------------------------
			//Notify errors and cancel upgrade process.
			//-----------------------------------------------------
			Intent intent = new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR");
			// Receivers get only the numeric code, never a message, so the codes set below are the
			// whole error contract.
			intent.putExtra("error_code", mErrorCode);
			mContext.sendBroadcast(intent);

		}   
	}

	//-----------------------------------------------------------------------------
	//-------------------------- unzip the update package -------------------------
	//-----------------------------------------------------------------------------
	private boolean checkZipFileContent(File file) {
		LogUtils.debugLog(SUB_TAG, "checkZipFileContent(): +");
		

		//-----------------------------------------------------------------------------
		//------------------ if Zip file does not exist returns false -------------------
		//-----------------------------------------------------------------------------
		if(!file.exists()) {
			LogUtils.errorLog(SUB_TAG, "The file: " + file.toString() + " does not exist!");

			// Code 2 is shared with checkMetadataFile's missing-file case.
			mErrorCode = 2;
			return false;	
		}

		//-----------------------------------------------------------------------------
		//---------------- Open zip file and extract metadata folder ------------------
		//-----------------------------------------------------------------------------
		if(!unzip(file)) {
			mErrorCode = 3;
			return false;
		}

		return true;
	}

    public boolean unzip(File file){
		
	    // try-with-resources closes the ZipFile on every path, including the early returns inside.
	    try (ZipFile zipfile = new ZipFile(file)) {
	    	
	    	// Only this single entry is extracted; the rest of the archive is not read.
	    	ZipEntry entryTxtFile = zipfile.getEntry("META-INF/com/android/metadata");
			
			if(entryTxtFile!=null){
				
				InputStream zis = zipfile.getInputStream(entryTxtFile);
		    	// A null suffix gives a ".tmp" name in the app cache directory, so each run
		    	// creates a new file.
		    	mTxtFile = File.createTempFile("metadata", null, mContext.getCacheDir());
		    	byte[] buffer = new byte[256];		    
		    	try (FileOutputStream fout = new FileOutputStream(mTxtFile);
	        	BufferedOutputStream bos = new BufferedOutputStream(fout,buffer.length)) {
		        int size;
		        
		        // Copies in 256-byte chunks until read returns -1 at the end of the entry.
		        while ((size = zis.read(buffer)) != -1) {        	       	
		        	bos.write(buffer, 0, size);
		        }    
		       	bos.flush();
		    	}
		       	zis.close();
				
		    	// Records the path statically so other classes can find the extracted metadata
		    	// without this task.
		    	ApplicationData.setMetadataFileName(mTxtFile.getAbsolutePath()); 
		    	
		    	return true;
			}else{
				LogUtils.errorLog(SUB_TAG, "Unzip Failed: META-INF/com/android/metadata " + " is null ");
				return false;
			}
	    
	    } catch (ZipException e1) {
	    	// ZipException extends IOException, so it must be caught first; both cases log and
	    	// return false, which the caller maps to code 3.
	    	e1.printStackTrace();
			LogUtils.errorLog(SUB_TAG, "unzip(" + file + ") Failed!");
	       	return false;
	    
	    } catch (IOException e1) {
			e1.printStackTrace();
			LogUtils.errorLog(SUB_TAG, "unzip(" + file + ") Failed!");
	    	return false;
	    }
    }

	/**
	 * check if metadata file describes a valid package
	 * check if the package is applicable to this device
	 */
	private boolean checkMetadataFile(File fileTxt) {
		LogUtils.infoLog(SUB_TAG, "checkMetadataFile("+ fileTxt +")+");
		// The null check covers the case where unzip never set mTxtFile.
		if(fileTxt != null && fileTxt.exists()) {

			UpdatePackageInfo pkgInfo = new UpdatePackageInfo(mContext, fileTxt);
			// The info is stored before it is validated, so ApplicationData holds it even when the
			// checks below fail.
			ApplicationData.setPackageInfo( pkgInfo );
			// Validity is tested before applicability, so a malformed package reports 3 rather
			// than 12.
			if(!pkgInfo.isValidPackage()) { 
				LogUtils.errorLog(SUB_TAG, "checkMetadataFile("+ fileTxt +") Error");
				mErrorCode = 3;
				return false;
			}
			else if( !pkgInfo.isApplicablePackage() ) {
				LogUtils.errorLog(SUB_TAG, "checkMetadataFile("+ fileTxt +") Error");
				mErrorCode = 12;
				return false;
			}
		}
		else {
			LogUtils.errorLog(SUB_TAG, "checkTxtFile("+ fileTxt +") Error (file is null)");
			mErrorCode = 2;
			return false;
		}        		
		return true;
	}

}
