/*
 * Lists the installed software versions as preference rows: the main version, the Android version,
 * then each partition version under a Partitions header, all read from a Versions object built on
 * this activity. It is the screen opened from the update-success notification posted by
 * SystemUpgradeService.
 */
package com.belnozo.systemupdate;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.belnozo.systemupdate.updateinterface.version.Version;
import com.belnozo.systemupdate.updateinterface.version.Versions;
import com.belnozo.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class VersionActivity extends PreferenceActivity {

	private static String SUB_TAG = "VersionActivity";
	private Context mCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		LogUtils.debugLog(SUB_TAG, "onCreate(): +");
		
	    // Set before buildVersionView runs, since that method passes it to Versions.
	    mCtx = this;
		
		setPreferenceScreen(buildVersionView());
    }
	

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		
		finish();
	}
	
	private PreferenceScreen buildVersionView()
	{
	 	LogUtils.debugLog(SUB_TAG, "buildVersionView(): +");
	 	
		PreferenceScreen prefSc= getPreferenceManager().createPreferenceScreen(this);
		
		Versions systemVersions = new Versions(mCtx);
		Version version;
		
		version = systemVersions.getMainVersion();
		
		// A null version is skipped, so its row is simply absent.
		if(version != null) {
		 
			Preference prefMainVersion = new Preference(this);
			prefMainVersion.setTitle(version.label);
			prefMainVersion.setSummary(version.systemVal);		
			prefSc.addPreference(prefMainVersion);
		}
		
		version = systemVersions.getAndroidVersion();
		if(version != null) {
		
			Preference prefAndroidVersion = new Preference(this);
			prefAndroidVersion.setTitle(version.label);
			prefAndroidVersion.setSummary(version.systemVal);		
			prefSc.addPreference(prefAndroidVersion);
		}
		
		ArrayList<Version> partitionVersions = systemVersions.getPartitionVersions();
		
		// With a null list neither the header nor any partition row appears; an empty list still
		// shows the header alone.
		if(partitionVersions != null)
		{	
			PreferenceCategory subComponentsCategory = new PreferenceCategory(this);
			subComponentsCategory.setTitle("Partitions");
		
			// Partition rows are added to the screen itself after this header, not into the
			// category, so they appear beneath it in list order.
			prefSc.addPreference(subComponentsCategory);
			
			Iterator<Version> it = partitionVersions.iterator();
	    	
	    	while (it.hasNext())
	    	{
	    		version = it.next();
	    		
				Preference pref = new Preference(this);
				pref.setTitle(version.label);
				pref.setSummary(version.systemVal);
				prefSc.addPreference(pref);
	    	}
		}
		
		return prefSc;
	}
}
