/*
 * Tests how Actions reads a package's metadata file: which keys it offers, whether an action the
 * package sets can still be changed, and what writeActionFile puts in action.prop in the download
 * cache folder. Each test gets a new instance and so a new Host, whose constructor empties that
 * folder. An existing or missing action.prop therefore comes from the test alone.
 */
package com.belnozo.systemupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.systemupdate.updateinterface.action.ActionValue;
import com.belnozo.systemupdate.updateinterface.action.Actions;
import com.belnozo.systemupdate.updateinterface.action.types.ForceUpdate;
import com.belnozo.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** Which actions a package offers, who may change them, and what action.prop gets. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final File actionProp = new File(Environment.getDownloadCacheDirectory(), "action.prop");

    /**
     * Writes the metadata text to a new temporary file and parses it, so each call starts from its
     * own file.
     */
    private Actions actions(String metadata) throws IOException {
        File file = folder.newFile();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(metadata);
        }
        return new Actions(ctx, file);
    }

    /**
     * Searches by key and returns null when the package doesn't offer that key, which
     * secureBootOnlyWhenThePackageSetsIt relies on.
     */
    private Action find(Actions actions, String key) {
        for (Action a : actions.getActions()) {
            if (a.key.equals(key)) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void packageSetActionIsLocked() throws IOException {
        // The key appears twice, and the test expects the first value, factory, to be the one
        // kept.
        Action reset = find(actions("ro.action.reset=factory\nro.action.reset=enterprise\n"), "ro.action.reset");
        assertEquals("factory", reset.value.stringValue);
        assertFalse(reset.isEditableByUser());
        // A locked action refuses the user value and keeps the package's value.
        assertFalse(reset.setUserActionValueByStringValue("none"));
        assertEquals("factory", reset.value.stringValue);
    }

    @Test
    public void secureBootOnlyWhenThePackageSetsIt() throws IOException {
        // With no set_device_lock line there is no such action at all; with "0" the value is kept
        // as the string "0".
        assertEquals(null, find(actions("ro.system.id=1.0.0\n"), "ro.action.set_device_lock"));
        assertEquals("0", find(actions("ro.action.set_device_lock=0\n"), "ro.action.set_device_lock").value.stringValue);
    }

    @Test
    public void actionFileHoldsOnlyUserChosenWritableValues() throws IOException {
        // reset and set_device_lock come from the package, so neither may reach the file; only
        // force_update, set by the user, is written.
        Actions actions = actions("ro.action.reset=factory\nro.action.set_device_lock=1\n");
        assertTrue(find(actions, "ro.action.force_update").setUserActionValueByStringValue("true"));
        assertTrue(actions.writeActionFile());
        assertEquals(Arrays.asList("ro.action.force_update=true"), FileUtils.getLines(actionProp));

        // Setting the value back to "none" leaves the file with no lines, rather than a line
        // holding "none".
        assertTrue(find(actions, "ro.action.force_update").setUserActionValueByStringValue("none"));
        assertTrue(actions.writeActionFile());
        assertEquals(Arrays.asList(), FileUtils.getLines(actionProp));
    }

    @Test
    public void unknownUserActionFailsBeforeWriting() throws IOException {
        Actions actions = actions("ro.system.id=1.0.0\n");
        ArrayList<Action> userActions = new ArrayList<>();
        // ForceUpdate.getAction supplies a known action. The second action, id 99 with a key
        // Actions doesn't know, makes the whole write fail.
        userActions.add(ForceUpdate.getAction(ctx));
        userActions.get(0).setUserActionValueByStringValue("true");
        userActions.add(new Action(99, "ro.action.unknown", "Unknown", new ActionValue(0, "on", "On", true), new ArrayList<>(), true));
        assertFalse(actions.writeActionFile(userActions));
        // Even the valid force_update line is not written: the file must not exist at all.
        assertFalse(actionProp.exists());
    }
}
