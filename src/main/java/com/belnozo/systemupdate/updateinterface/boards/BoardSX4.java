/*
 * Builds the version and action lists that Board uses for device IDs 14 and 15. Both methods
 * allocate a fresh ArrayList on every call and log their entry. The version list adds a firmware
 * partition between uboot and kernel, which is its only difference from BoardDl40; the action list
 * is identical.
 */
package com.belnozo.systemupdate.updateinterface.boards;

import android.content.Context;

import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.systemupdate.updateinterface.action.types.ForceUpdate;
import com.belnozo.systemupdate.updateinterface.action.types.Reset;
import com.belnozo.systemupdate.updateinterface.action.types.SecureBoot;
import com.belnozo.systemupdate.updateinterface.version.Version;
import com.belnozo.systemupdate.updateinterface.version.types.AndroidVersion;
import com.belnozo.systemupdate.updateinterface.version.types.FirmwarePartition;
import com.belnozo.systemupdate.updateinterface.version.types.KernelPartition;
import com.belnozo.systemupdate.updateinterface.version.types.MainVersion;
import com.belnozo.systemupdate.updateinterface.version.types.RamdiskPartition;
import com.belnozo.systemupdate.updateinterface.version.types.RecoveryPartition;
import com.belnozo.systemupdate.updateinterface.version.types.SystemPartition;
import com.belnozo.systemupdate.updateinterface.version.types.UbootPartition;
import com.belnozo.systemupdate.updateinterface.version.types.XloaderPartition;
import com.belnozo.utils.LogUtils;

import java.util.ArrayList;

public class BoardSX4 {

    private static String SUB_TAG = "Board X4 Skorpio";

    /**
     * Nine entries in all; the partition ones keep this order when Versions files them into its
     * partition list, so the firmware entry sits between uboot and kernel there too, and the
     * system partition comes last.
     */
    public static ArrayList<Version> getVersionList(Context ctx){
        LogUtils.debugLog(SUB_TAG, "getVersionList(): +");
        ArrayList<Version> versionList = new ArrayList<>();
        versionList.add(MainVersion.getVersion(ctx));
        versionList.add(AndroidVersion.getVersion(ctx));
        versionList.add(XloaderPartition.getVersion(ctx));
        versionList.add(UbootPartition.getVersion(ctx));
        versionList.add(FirmwarePartition.getVersion(ctx));
        versionList.add(KernelPartition.getVersion(ctx));
        versionList.add(RecoveryPartition.getVersion(ctx));
        versionList.add(RamdiskPartition.getVersion(ctx));
        versionList.add(SystemPartition.getVersion(ctx));
        return versionList;
    }

    /**
     * Reset first, then force update, then secure boot; any caller that shows or indexes these
     * actions sees them in this order.
     */
    public static ArrayList<Action> getActionList(Context ctx){
        LogUtils.debugLog(SUB_TAG, "getActionList(): +");
        ArrayList<Action> actionList = new ArrayList<>();
        actionList.add(Reset.getAction(ctx));
        actionList.add(ForceUpdate.getAction(ctx));
        actionList.add(SecureBoot.getAction(ctx));
        return actionList;
    }
}
