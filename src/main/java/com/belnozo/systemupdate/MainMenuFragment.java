/*
 * Shows a settings screen built entirely from the main_menu preference XML, with no logic of its
 * own.
 */
package com.belnozo.systemupdate;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class MainMenuFragment extends PreferenceFragment  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    addPreferencesFromResource(R.xml.main_menu);
	}
}
