package com.belnozo.systemupdate;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what its main menu shows, one line an entry.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Host host = new Host();
        Context app = RuntimeEnvironment.getApplication();
        Activity menu = host.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        PreferenceScreen screen = ((PreferenceFragment) menu.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            System.out.println(screen.getPreference(i).getTitle());
        }
    }
}
