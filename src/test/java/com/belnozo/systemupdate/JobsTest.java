package com.belnozo.systemupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.belnozo.standin.RecoveryService;
import com.belnozo.utils.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** One test a job of ../shared/JOBS.md, run through the app as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File(SystemUpgradeUtils.MEDIA_STORAGE_DIR));

    private Context app;
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        new File(SystemUpgradeUtils.MEDIA_STORAGE_DIR).mkdirs();
    }

    @Test
    public void installsAPickedPackage() throws Exception {
        ShadowSystemProperties.override("ro.system.id", "1.2.0");
        File zip = zip("update.zip", "ro.system.id=1.3.0\nro.action.set_device_lock=0\n");
        UpdateActivity update = openUpdate();
        pick(zip);

        System.out.println("DIRS " + SystemUpgradeUtils.MEDIA_STORAGE_DIR + " " + Environment.getDownloadCacheDirectory());
        for (String s : screen(update)) System.out.println("PREF " + s);
        update.findViewById(R.id.installBtn).performClick();
        host.settle();
        System.out.println("DLG " + ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        for (int i = 0; i < 100 && shadowOf(pm).getRebootReasons().isEmpty(); i++) Thread.sleep(50);
        Thread.sleep(200);
        host.settle();
        System.out.println("REBOOT " + shadowOf(pm).getRebootReasons());
        System.out.println("CMD " + FileUtils.getLines(RecoveryService.getCommandFile()));
        System.out.println("ACT " + FileUtils.getLines(new File(Environment.getDownloadCacheDirectory(), "action.prop")));
        System.out.println("DLG " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private UpdateActivity openUpdate() {
        return (UpdateActivity) host.open(new Intent(app, UpdateActivity.class));
    }

    /** Walks the picker from external storage down to the file, and taps it. */
    private void pick(File file) {
        String rel = file.getAbsolutePath().substring(SystemUpgradeUtils.MEDIA_STORAGE_DIR.length() + 1);
        String[] parts = rel.split("/");
        for (int i = 0; i < parts.length; i++) {
            String name = i < parts.length - 1 ? parts[i] + "/" : parts[i];
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(name);
            shadowOf(dialog).clickOnItem(index);
            host.settle();
        }
    }

    private static ArrayList<String> screen(android.preference.PreferenceActivity activity) {
        ArrayList<String> lines = new ArrayList<>();
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            lines.add(p.getTitle() + ": " + p.getSummary() + (p.isEnabled() ? "" : " (locked)"));
        }
        return lines;
    }

    private File zip(String name, String metadata) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            out.write(metadata.getBytes("UTF-8"));
            out.closeEntry();
        }
        return file;
    }
}
