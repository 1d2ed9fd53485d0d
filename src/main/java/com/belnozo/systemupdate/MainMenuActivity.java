package com.belnozo.systemupdate;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: it hosts the main menu.
 */
public class MainMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getFragmentManager().beginTransaction().replace(android.R.id.content, new MainMenuFragment()).commit();
	}
}
