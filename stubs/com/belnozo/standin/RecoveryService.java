/*
 * Stand-in for the device's "recovery" system service. It takes the recovery command that
 * RecoverySystem sets up and writes it to recovery/command in the download cache folder, which
 * is where the device's recovery reads it. The members that install does not call refuse.
 */
package com.belnozo.standin;

import android.content.IntentSender;
import android.os.Environment;
import android.os.IRecoverySystem;
import android.os.IRecoverySystemProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RecoveryService extends IRecoverySystem.Stub {

    public static File getCommandFile() {
        return new File(Environment.getDownloadCacheDirectory(), "recovery/command");
    }

    @Override
    public boolean setupBcb(String command) {
        File file = getCommandFile();
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(command);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean clearBcb() {
        return getCommandFile().delete();
    }

    @Override
    public boolean allocateSpaceForUpdate(String packageFilePath) {
        return new File(packageFilePath).isFile();
    }

    @Override
    public boolean uncrypt(String packageFile, IRecoverySystemProgressListener listener) {
        return false;
    }

    @Override
    public void rebootRecoveryWithCommand(String command) {
    }

    @Override
    public boolean requestLskf(String packageName, IntentSender sender) {
        return false;
    }

    @Override
    public boolean clearLskf(String packageName) {
        return false;
    }

    @Override
    public boolean isLskfCaptured(String packageName) {
        return false;
    }

    @Override
    public int rebootWithLskfAssumeSlotSwitch(String packageName, String reason) {
        return 0;
    }

    @Override
    public int rebootWithLskf(String packageName, String reason, boolean slotSwitch) {
        return 0;
    }
}
