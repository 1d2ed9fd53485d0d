/*
 * Runs the app under Robolectric through Host, much as a user would. Activities are opened from
 * intents, dialogs are found through ShadowAlertDialog and clicked, and host.settle runs loopers,
 * AsyncTasks and started services until the app waits again. Packages are real zip files that hold
 * only a metadata entry, built in a temporary folder under media storage so the picker can reach
 * them from its root. Outcomes are read from preference titles and summaries, action.prop, the
 * recovery command file, reboot reasons, notifications and recorded broadcasts. The system id is
 * 1.2.0 in every test.
 */
package com.belnozo.systemupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.belnozo.standin.RecoveryService;
import com.belnozo.utils.FileUtils;

import org.junit.After;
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
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Each screen and request of the app, run through the app as its user runs it, then the update screen's failures. */
@RunWith(RobolectricTestRunner.class)
public class SystemUpdateTest {

    /**
     * The folder has to lie under the media storage directory, which Host makes the external
     * storage root, so that walkTo can reach it from the picker's first dialog.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File(SystemUpgradeUtils.MEDIA_STORAGE_DIR));

    private final Context app = RuntimeEnvironment.getApplication();
    private final File actionProp = new File(Environment.getDownloadCacheDirectory(), "action.prop");
    /**
     * Each test instance builds its own Host, so services are published again and the download
     * cache is emptied before every test.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Every "Current" system version on the screens comes from this value.
        ShadowSystemProperties.override("ro.system.id", "1.2.0");
    }

    @After
    public void tearDown() {
        // Some tests set a device id, which changes the version list and the lowest allowed
        // version; clearing it keeps the next test on the default.
        System.clearProperty("systemupdate.device.id");
    }

    @Test
    public void mainMenuOpensUpdateAndVersions() {
        Activity menu = host.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        PreferenceFragment fragment = (PreferenceFragment) menu.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals("Install an update package", screen.getPreference(0).getTitle());
        assertEquals("Versions", screen.getPreference(1).getTitle());
        // performItemClick at position n taps the nth preference. The activity it starts is only
        // recorded, so openStartedActivity opens it.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        assertTrue(host.openStartedActivity() instanceof UpdateActivity);
        list.performItemClick(null, 1, 1);
        assertTrue(host.openStartedActivity() instanceof VersionActivity);
    }

    @Test
    public void installsAPickedPackage() throws Exception {
        File zip = zip("update.zip", "ro.system.id=1.3.0\n");
        UpdateActivity update = openWith(zip);
        // After the pick, the cache dir holds the extracted metadata file; it is kept here to
        // check that the install deletes it.
        File metadata = app.getCacheDir().listFiles()[0];
        // This order is what later tests index by number: 1 is the file, 5 the system version, 7
        // reset and 8 force update. Row 9, secure boot, appears only when the package sets it.
        assertEquals(Arrays.asList("General information: null", "File: " + zip, "Main version: Current: " + android.os.Build.ID
                + "\nPackage: null", "Android version: Current: 15\nPackage: null", "Package components: null",
                "System: Current: 1.2.0\nPackage: 1.3.0", "Package actions: null", "Reset: No reset", "Force update: No"),
                screen(update));

        install(update);
        // No action was changed, so action.prop gets no lines.
        assertEquals(Arrays.asList(), FileUtils.getLines(actionProp));
        assertFalse(metadata.exists());
        // The package path goes into the first line of the recovery command, and the device
        // reboots with the reason recovery-update.
        assertEquals("--update_package=" + zip, FileUtils.getLines(RecoveryService.getCommandFile()).get(0));
        assertEquals(Arrays.asList("recovery-update"), shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons());
    }

    @Test
    public void packageWithoutMetadataFailsTheCheck() throws Exception {
        // A zip whose only entry is not at the metadata path.
        File zip = new File(folder.getRoot(), "empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("other"));
        }
        UpdateActivity update = openWith(zip);
        assertEquals("The update package is not valid.", message());
        // Dismissing the error closes the update screen instead of going back to the picker.
        ok();
        assertTrue(update.isFinishing());
    }

    @Test
    public void metadataLinesWithoutEqualsAreSkipped() throws Exception {
        // The comment and blank lines have no "=", so only the two assignments shape the screen.
        UpdateActivity update = openWith(zip("update.zip", "# comment\n\nro.system.id=1.3.0\nro.action.set_device_lock=0\n"));
        assertEquals("System: Current: 1.2.0\nPackage: 1.3.0", screen(update).get(5));
        assertEquals("Secure boot: Disabled", screen(update).get(9));
    }

    @Test
    public void cancellingAnotherPackageKeepsTheSameOne() throws Exception {
        File zip = zip("update.zip", "ro.system.id=1.3.0\n");
        UpdateActivity update = openWith(zip);
        // Row 1, the file, reopens the picker at the external storage root, as the dialog title
        // shows.
        update.getListView().performItemClick(null, 1, 1);
        host.settle();
        assertEquals(new File(SystemUpgradeUtils.MEDIA_STORAGE_DIR).getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Cancelling this later picker keeps the package already chosen; only the first picker's
        // Cancel closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertOnPackage(update, zip);
    }

    @Test
    public void changedResetIsWrittenAndPackageActionsAreLocked() throws Exception {
        File zip = zip("update.zip", "ro.system.id=1.3.0\nro.action.set_device_lock=0\n");
        UpdateActivity update = openWith(zip);
        assertEquals("Secure boot: Disabled", screen(update).get(9));
        // Secure boot is set by the package, so its row is disabled, while reset at row 7 stays
        // editable.
        assertFalse(update.getPreferenceScreen().getPreference(9).isEnabled());
        assertTrue(update.getPreferenceScreen().getPreference(7).isEnabled());
        update.getListView().performItemClick(null, 7, 7);
        host.settle();
        // Item 1 of the reset choices is the factory reset, as the summary checked next confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.settle();
        assertEquals("Reset: Factory reset", screen(update).get(7));
        install(update);
        // Only the user's reset is written; the package's set_device_lock is not.
        assertEquals(Arrays.asList("ro.action.reset=factory"), FileUtils.getLines(actionProp));
    }

    @Test
    public void signatureFailureReturnsToThePackage() throws Exception {
        File zip = zip("update.zip", "ro.system.id=1.3.0\n");
        UpdateActivity update = openWith(zip);
        // zip() adds no signature, so verification fails, and after OK the package screen must
        // still work.
        shadowOf(update).clickMenuItem(R.id.option_menu_verify_signature);
        host.settle();
        assertEquals("The package signature verification failed.", message());
        ok();
        assertOnPackage(update, zip);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        UpdateActivity update = openUpdate();
        shadowOf(update).clickMenuItem(R.id.option_menu_about);
        // The dialog shows the package name and version name on two lines.
        assertEquals("com.belnozo.systemupdate\nVersion : 1.0", message());
    }

    @Test
    public void backAndFirstCancelCloseTheUpdate() throws Exception {
        UpdateActivity update = openUpdate();
        // The picker is already open when the activity starts, so openUpdate followed by pick is
        // the same as openWith.
        pick(zip("update.zip", "ro.system.id=1.3.0\n"));
        File metadata = app.getCacheDir().listFiles()[0];
        // Back with a package chosen destroys the activity and deletes the cached metadata.
        update.onBackPressed();
        host.settle();
        assertTrue(update.isDestroyed());
        assertFalse(metadata.exists());
        update = openUpdate();
        // A fresh screen opens with the picker showing, and that picker's Cancel finishes the
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(update.isFinishing());
    }

    @Test
    public void anotherAppInstallsWithItsActions() throws Exception {
        File zip = zip("update.zip", "ro.system.id=1.3.0\n");
        // The extras another app sends: action 2 with the package path, and reset and force_update
        // each as 1 or 0.
        Intent start = new Intent(app, SystemUpgradeService.class).putExtra("action", 2).putExtra("path", zip.getPath())
                .putExtra("reset", 1).putExtra("force_update", 1);
        app.startService(start);
        awaitInstall();
        // reset is written before force_update.
        assertEquals(Arrays.asList("ro.action.reset=factory", "ro.action.force_update=true"), FileUtils.getLines(actionProp));
        assertEquals("--update_package=" + zip, FileUtils.getLines(RecoveryService.getCommandFile()).get(0));
    }

    @Test
    public void anotherAppsNextRequestCarriesOnlyItsOwnActions() throws Exception {
        // The first request names a file that doesn't exist and must fail with error code 2 while
        // carrying reset=1.
        app.startService(new Intent(app, SystemUpgradeService.class).putExtra("action", 2)
                .putExtra("path", new File(folder.getRoot(), "missing.zip").getPath()).putExtra("reset", 1).putExtra("force_update", 0));
        awaitInstall();
        assertEquals(2, lastBroadcast("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR").getIntExtra("error_code", -1));
        // Clears the recorded broadcasts so that awaitInstall, which stops at the first
        // CHECK_CONDITION_ERROR, waits for the second request's result and not the first one's.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        File zip = zip("update.zip", "ro.system.id=1.3.0\n");
        app.startService(new Intent(app, SystemUpgradeService.class).putExtra("action", 2).putExtra("path", zip.getPath())
                .putExtra("reset", 0).putExtra("force_update", 1));
        awaitInstall();
        // reset from the failed request must not carry over into this one.
        assertEquals(Arrays.asList("ro.action.force_update=true"), FileUtils.getLines(actionProp));
    }

    @Test
    public void failedRecoveryOpensUpgradeFailed() throws Exception {
        boot("KERNEL=KO\nMSG=kernel image corrupt\n");
        Activity failed = host.openStartedActivity();
        assertTrue(failed instanceof UpgradeFailedActivity);
        // The failed key's label and the MSG text are the two rows of the failure screen.
        assertEquals(Arrays.asList("Error: Kernel update failed", "Recovery message: kernel image corrupt"),
                screen((PreferenceActivity) failed));
        assertEquals("The firmware update failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Intent results = lastBroadcast("com.belnozo.systemupgrade.UPDATE_RESULTS");
        // 22 is the same code KERNEL=KO gives in RecoveryToAndroidTest.
        assertEquals(22, results.getIntExtra("result_code", -1));
        // The results file is deleted once it has been read, so the next boot doesn't report it
        // again.
        assertFalse(new File(SystemUpgradeUtils.UPDATE_RSLT_PROP).exists());
    }

    @Test
    public void successfulResetPostsANotification() throws Exception {
        boot("FACTORY_RESET=OK\n");
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("The factory reset succeeded.", shadowOf(posted.get(0)).getContentText());
        // The notification's intent opens the version screen.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(VersionActivity.class.getName(), open.getComponent().getClassName());
        // Update type 3 matches FACTORY_RESET reported alone.
        assertEquals(3, lastBroadcast("com.belnozo.systemupgrade.UPDATE_RESULTS").getIntExtra("update_type", -1));
        assertFalse(new File(SystemUpgradeUtils.UPDATE_RSLT_PROP).exists());
        // A successful reset opens no activity; the notification is its only sign.
        assertEquals(null, host.openStartedActivity());
    }

    @Test
    public void versionsListTheBoardsEntries() {
        ShadowSystemProperties.override("ro.kernel.id", "3.0.1");
        PreferenceActivity versions = (PreferenceActivity) host.open(new Intent(app, VersionActivity.class));
        // Rows with no matching property show an empty summary; the kernel row shows the value set
        // above.
        assertEquals(Arrays.asList("Main version: " + android.os.Build.ID, "Android version: 15", "Partitions: null",
                "Xloader: ", "Bootloader: ", "Kernel: 3.0.1", "Recovery: ", "Ramdisk: ", "System: 1.2.0"), screen(versions));
        System.setProperty("systemupdate.device.id", "14");
        // With device id 14, row 5 is titled Firmware instead of Kernel and shows an empty
        // summary.
        versions = (PreferenceActivity) host.open(new Intent(app, VersionActivity.class));
        assertEquals("Firmware: ", screen(versions).get(5));
    }

    // The update screen's failures, state by state.

    @Test
    public void olderPackageIsRefusedOnSkorpio() throws Exception {
        System.setProperty("systemupdate.device.id", "14");
        File zip = zip("update.zip", "ro.system.id=1.3.9\n");
        openWith(zip);
        // With device id 14, a 1.3.9 package is refused as older than the lowest version
        // supported.
        assertEquals("The package is older than the least version this device supports.", message());
    }

    @Test
    public void missingPackageFailsTheCheck() throws Exception {
        File zip = zip("update.zip", "ro.system.id=1.3.0\n");
        openUpdate();
        walkTo(folder.getRoot());
        // The file is deleted after its folder is listed but before the tap, so the picker still
        // offers it.
        zip.delete();
        tap(zip.getName());
        assertEquals("The update package was not found.", message());
    }

    @Test
    public void preInstallFailureReturnsToThePackage() throws Exception {
        File zip = zip("update.zip", "ro.system.id=1.3.0\n");
        UpdateActivity update = openWith(zip);
        update.findViewById(R.id.installBtn).performClick();
        // The pre-install result arrives as a broadcast; error code 4 gives the low-battery
        // message.
        app.sendBroadcast(new Intent("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR").putExtra("error_code", 4));
        host.settle();
        assertEquals("Connect the charger: the battery is too low to update.", message());
        ok();
        assertOnPackage(update, zip);
    }

    @Test
    public void installFailureReturnsToThePackage() throws Exception {
        File zip = zip("update.zip", "ro.system.id=1.3.0\n");
        UpdateActivity update = openWith(zip);
        install(update);
        // On this host the reboot returns, and RecoverySystem.installPackage throws.
        assertEquals("The install command could not be started.", message());
        ok();
        assertOnPackage(update, zip);
    }

    private UpdateActivity openUpdate() {
        return (UpdateActivity) host.open(new Intent(app, UpdateActivity.class));
    }

    /** The package info screen shows the package, and Install goes on from there. */
    private void assertOnPackage(UpdateActivity update, File zip) {
        // Row 1 shows the same file, and Install still opens its confirm dialog.
        assertEquals("File: " + zip, screen(update).get(1));
        update.findViewById(R.id.installBtn).performClick();
        host.settle();
        assertEquals("Install the update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private UpdateActivity openWith(File zip) {
        UpdateActivity update = openUpdate();
        pick(zip);
        return update;
    }

    /** Walks the picker from external storage down to the file, and taps it. */
    private void pick(File file) {
        walkTo(file.getParentFile());
        tap(file.getName());
    }

    private void walkTo(File dir) {
        // Removes the media storage prefix and the slash after it, then taps each folder as the
        // picker labels it, with a trailing "/". dir must lie below the root, or the substring has
        // nothing left to split.
        String path = dir.getPath().substring(SystemUpgradeUtils.MEDIA_STORAGE_DIR.length() + 1);
        for (String name : path.split("/")) {
            tap(name + "/");
        }
    }

    private void tap(String entry) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by exact text, so folders need the trailing "/" and files must not
        // have it.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(entry));
        host.settle();
    }

    /** Taps Install, confirms, and waits until the install thread has handed the package on. */
    private void install(UpdateActivity update) throws InterruptedException {
        update.findViewById(R.id.installBtn).performClick();
        host.settle();
        // The confirm dialog's positive button starts the install thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitInstall();
    }

    private void awaitInstall() throws InterruptedException {
        // The install runs on its own thread, which settle does not drive. So this polls up to 200
        // times at 50 ms, about 10 seconds, and stops at the first CHECK_CONDITION_ERROR
        // broadcast. A timeout doesn't fail here; the asserts after it do.
        for (int i = 0; i < 200 && lastBroadcast("com.belnozo.systemupgrade.CHECK_CONDITION_ERROR") == null; i++) {
            host.settle();
            Thread.sleep(50);
        }
        // One last settle lets the app handle whatever that broadcast or the end of the install
        // started.
        host.settle();
    }

    private void boot(String results) throws IOException {
        File file = new File(SystemUpgradeUtils.UPDATE_RSLT_PROP);
        // The results file goes where the app reads it at boot, and BOOT_COMPLETED then triggers
        // that read.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(results);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Later matches replace earlier ones, so the newest is returned, or null when none
                // match.
                last = intent;
            }
        }
        return last;
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static List<String> screen(PreferenceActivity activity) {
        ArrayList<String> lines = new ArrayList<>();
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            // One "title: summary" line for each top-level preference; a missing summary prints as
            // "null".
            lines.add(p.getTitle() + ": " + p.getSummary());
        }
        return lines;
    }

    private File zip(String name, String metadata) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The metadata is the only entry, so the package carries no signature.
            out.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            out.write(metadata.getBytes("UTF-8"));
        }
        return file;
    }
}
