/*
 * Checks version rules under Robolectric. Each canApply call sets the board id as a system
 * property, writes a one-line properties file holding ro.system.id, and asks PackageVersions
 * whether that package may be applied. The helper higher compares dotted versions directly through
 * Version.isOtaValHigherThan. Properties a test sets stay in force until tearDown clears them.
 */
package com.belnozo.systemupdate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.systemupdate.updateinterface.version.PackageVersions;
import com.belnozo.systemupdate.updateinterface.version.Version;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Whether a package's system version may be applied on the board. */
@RunWith(RobolectricTestRunner.class)
public class VersionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();

    @After
    public void tearDown() {
        System.clearProperty("systemupdate.device.id");
        System.clearProperty("systemupdate.reader.type");
    }

    private boolean canApply(String device, String system) throws IOException {
        System.setProperty("systemupdate.device.id", device);
        // Each call gets a fresh temporary file, so calls in one test share no content; the folder
        // rule removes them after each test.
        File file = folder.newFile();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("ro.system.id=" + system + "\n");
        }
        return new PackageVersions(RuntimeEnvironment.getApplication(), file).canApplyPackage();
    }

    private static boolean higher(String ota, String other) {
        Version v = new Version(8, 3, "ro.system.id", "System");
        v.otaVal = ota;
        return v.isOtaValHigherThan(other);
    }

    @Test
    public void secondThenThirdNumberDecide() {
        assertTrue(higher("1.5.0", "1.4.9"));
        assertFalse(higher("2.3.9", "1.4.0"));
        // Equal versions count as higher, and a larger first number alone does not, as 2.3.9
        // against 1.4.0 shows.
        assertTrue(higher("1.4.0", "1.4.0"));
        assertFalse(higher("1.4.0", "1.4.1"));
    }

    @Test
    public void skorpioRefusesSystemBelowItsMinimum() throws IOException {
        assertFalse(canApply("14", "1.3.9"));
        assertTrue(canApply("14", "1.4.0"));
        assertFalse(canApply("14", "7"));
    }

    @Test
    public void neonMinimumOnlyWithItsReader() throws IOException {
        // Only the reader type differs here: with 15 the board refuses 1.4.9, with 0 it accepts
        // it.
        System.setProperty("systemupdate.reader.type", "15");
        assertFalse(canApply("15", "1.4.9"));
        System.setProperty("systemupdate.reader.type", "0");
        assertTrue(canApply("15", "1.4.9"));
    }

    @Test
    public void dl40TakesAnyVersion() throws IOException {
        assertTrue(canApply("13", "0.0.1"));
    }
}
