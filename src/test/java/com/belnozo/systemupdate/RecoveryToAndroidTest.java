/*
 * Tests RecoveryToAndroid by writing recovery result lines to a temporary file and checking the
 * error code, update type, overall success and message it derives. Every call goes through parse,
 * or the same constructor, with false as the third argument.
 */
package com.belnozo.systemupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** How the recovery's last_result.prop becomes an error code, an update type and a message. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryToAndroidTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RecoveryToAndroid parse(String results) throws IOException {
        File file = folder.newFile();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(results);
        }
        return new RecoveryToAndroid(RuntimeEnvironment.getApplication(), file.getPath(), false);
    }

    @Test
    public void firstFailureInKeyOrderGivesTheCode() throws IOException {
        // SYSTEM fails on the first line, yet 22 is expected, which is the code KERNEL=KO alone
        // gives in SystemUpdateTest's boot case, so key order rather than line order picks the
        // failure.
        assertEquals(22, parse("SYSTEM=KO\nKERNEL=KO\nPOWER=OK\n").getIntentErrorCode());
        // NOT_REQUIRED does not count as a failure, so the code stays 0.
        assertEquals(0, parse("SYSTEM=OK\nERROR=NOT_REQUIRED\n").getIntentErrorCode());
    }

    @Test
    public void badLineOrUnknownKeyOrValueGivesTen() throws IOException {
        // A line without "=" gives 10.
        assertEquals(10, parse("KERNEL KO\n").getIntentErrorCode());
        // A malformed line fails the whole result, even though the line after it is well formed.
        assertFalse(parse("KERNEL KO\nSYSTEM=KO\n").isOverallSuccess());
        // BASEBAND is not a key the parser accepts, and values are case-sensitive, so "ok" is
        // refused as well.
        assertEquals(10, parse("BASEBAND=OK\n").getIntentErrorCode());
        assertEquals(10, parse("KERNEL=ok\n").getIntentErrorCode());
        // A results path that doesn't exist gives 10 instead of throwing.
        assertEquals(10, new RecoveryToAndroid(RuntimeEnvironment.getApplication(), folder.getRoot() + "/none", false).getIntentErrorCode());
    }

    @Test
    public void requiredNotDoneFailsWithCodeZero() throws IOException {
        // REQUIRED_NOT_DONE fails the run but has no code of its own, so the code stays 0 while
        // the MSG text is kept.
        RecoveryToAndroid results = parse("FACTORY_RESET=REQUIRED_NOT_DONE\nMSG=no space\n");
        assertFalse(results.isOverallSuccess());
        assertEquals(0, results.getIntentErrorCode());
        assertEquals("no space", results.getErrorMessage());
    }

    @Test
    public void updateTypeFollowsTheReportedSteps() throws IOException {
        // FACTORY_RESET alone gives 3, ENTERPRISE_RESET gives 4 even when it failed, DEVICE_LOCK
        // gives 5 and DEVICE_UNLOCK gives 6; a reset together with SYSTEM, or lock together with
        // unlock, gives 2.
        assertEquals(2, parse("FACTORY_RESET=OK\nSYSTEM=OK\n").getIntentUpdateType());
        assertEquals(3, parse("FACTORY_RESET=OK\n").getIntentUpdateType());
        assertEquals(4, parse("ENTERPRISE_RESET=KO\n").getIntentUpdateType());
        assertEquals(5, parse("DEVICE_LOCK=NOT_REQUIRED\n").getIntentUpdateType());
        assertEquals(6, parse("DEVICE_UNLOCK=OK\n").getIntentUpdateType());
        assertEquals(2, parse("DEVICE_LOCK=OK\nDEVICE_UNLOCK=OK\n").getIntentUpdateType());
    }

    @Test
    public void messageOnlyOnFailure() throws IOException {
        // MSG is dropped on success. On failure everything after the first "=" is kept, so "a=b"
        // survives whole.
        assertNull(parse("SYSTEM=OK\nMSG=all done\n").getErrorMessage());
        assertEquals("a=b", parse("SYSTEM=KO\nMSG=a=b\n").getErrorMessage());
    }
}
