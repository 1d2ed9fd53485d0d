/*
 * Picks the version and action lists for the running hardware by asking the "device" system
 * service for the device ID and reader type, then delegating to BoardDl40 or BoardSX4. The
 * constructor also resolves a minimum system version from string resources through the static
 * getLeastSupportedVersion, and the three getters expose the results. Any field can remain null:
 * on an unknown device ID, on a device without a configured minimum, or when the service call
 * fails.
 */
package com.belnozo.systemupdate.updateinterface.boards;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.belnozo.interfaces.device.IDeviceManager;
import com.belnozo.systemupdate.R;
import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.systemupdate.updateinterface.version.Version;
import com.belnozo.utils.LogUtils;

import java.util.ArrayList;

public class Board {

    private static String SUB_TAG = "Board";
    /**
     * Stays null unless a known device ID selects a list; Versions and PackageVersions treat a
     * null list as failure.
     */
    private ArrayList<Version> mBoardVersions;
    private ArrayList<Action> mBoardActions;
    private Version mLeastSupportedVersion;

    public Board(Context ctx) {
        mBoardVersions = null;
        mBoardActions = null;
        mLeastSupportedVersion = null;
        LogUtils.debugLog(SUB_TAG, "Board(): +");

        IBinder b = ServiceManager.getService("device");
        IDeviceManager devManager = IDeviceManager.Stub.asInterface(b);

        // If either service call throws RemoteException, all three fields keep the null values set
        // above.
        try {
            int devID = devManager.getDeviceID();
            int readerType = devManager.getReaderType();
            // 13: DL-AXIST board, 14: Skorpio, 15: Neon
            switch (devID) {
                case 13:
                    mBoardVersions = BoardDl40.getVersionList(ctx);
                    mBoardActions = BoardDl40.getActionList(ctx);
                    break;
                case 14:
                case 15:
                    mBoardVersions = BoardSX4.getVersionList(ctx);
                    mBoardActions = BoardSX4.getActionList(ctx);
                    break;
                default:
                    LogUtils.errorLog(SUB_TAG, "Uknown deviceID");
                    break;
            }
            // This runs even for an unknown device ID, so the minimum version is resolved whether
            // or not any lists were found.
            mLeastSupportedVersion = getLeastSupportedVersion(ctx, devID, readerType);
        } catch (RemoteException e){
            LogUtils.errorLog(SUB_TAG, "Unable to retrieve the device ID!");
        }
    }

    public ArrayList<Version> getBoardVersions(){
        return mBoardVersions;
    }

    public ArrayList<Action> getBoardActions(){
        return mBoardActions;
    }

    public Version getLeastSupportedVersion(){
        return mLeastSupportedVersion;
    }

    /**
     * Only device 14, or device 15 with reader type 15, yields a minimum; every other case returns
     * null. The result is a Version with id 2 and type 2 whose systemVal holds the minimum string,
     * which PackageVersions later compares against an OTA system value. devId and readerType are
     * unboxed, so null arguments throw.
     */
    public static Version getLeastSupportedVersion(Context ctx, Integer devId, Integer readerType) {
        Version version = null;
        String minVer = null;
        LogUtils.debugLog(SUB_TAG, "getLeastSupportedVersion(): +");
        switch (devId) {
            case 14:
                minVer = ctx.getResources().getString(R.string.minimum_version_skorpio);
                break;
            case 15:
                if ( readerType.intValue() == 15 )
                {
                    minVer = ctx.getResources().getString(R.string.minimum_version_neon);
                }
                break;
            default:
                break;
        }
        if (minVer != null) {
            LogUtils.debugLog(SUB_TAG, "min version: " + minVer );
            version = new Version(2, 2, "",  ctx.getResources().getString(R.string.android_version));
            version.systemVal = minVer;
        } else {
            LogUtils.debugLog(SUB_TAG, "min version: (null)");
        }
        return version;
    }
}
