/*
 * Describes an update package by pairing each board version with the value the device reports and
 * the value listed in the package's metadata file. The constructor runs four steps in order and
 * stops at the first failure: get the board list, read system properties, read key=value lines
 * from the metadata, then sort entries by type while also collecting partitions that the metadata
 * mentions. Only when all steps succeed is mValidVersions true and the device's minimum version
 * stored, which canApplyPackage then checks against the package's System partition value.
 */
package com.belnozo.systemupdate.updateinterface.version;

import android.content.Context;

import com.belnozo.systemupdate.updateinterface.boards.Board;
import com.belnozo.utils.FileUtils;
import com.belnozo.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class PackageVersions extends Versions {

    private static String SUB_TAG = "PackageVersions";
    private File mMetadataFile;
    private ArrayList<Version> mOtaPartitionVersions;
    /**
     * Set only on full success, so any failed step leaves canApplyPackage in its permissive
     * branch.
     */
    private Version mLeastSupportedVersion;

    public PackageVersions(Context ctx, File metadata){
        LogUtils.debugLog(SUB_TAG, "PackageVersions(): +");
        mMetadataFile = null;
        mOtaPartitionVersions = null;
        mLeastSupportedVersion = null;
        mMetadataFile = metadata;

        // The implicit call to the Versions() constructor has already reset the inherited fields
        // before this line.
        Board b = new Board(ctx);
        ArrayList<Version> boardVersionList = b.getBoardVersions();
        if ( boardVersionList == null ) {
            LogUtils.errorLog(SUB_TAG, "Versions(): The board version list is empty!");
            mValidVersions = false;
        }
        else if ( ! retrieveSystemVersionValues(boardVersionList) ) {
            LogUtils.errorLog(SUB_TAG, "PackageVersions(): Unable to set system version values!");
            mValidVersions = false;
        }
        else if ( ! setOtaVersionValues(boardVersionList) ) {
            LogUtils.errorLog(SUB_TAG, "PackageVersions(): Unable to set OTA version values!");
            mValidVersions = false;
        }
        else if ( ! setVersionsByCategory(boardVersionList) ) {
            LogUtils.errorLog(SUB_TAG, "Unable to set versions by category!");
            mValidVersions = false;
        }
        else {
            mValidVersions = true;
            mLeastSupportedVersion = b.getLeastSupportedVersion();
        }
    }

    /**
     * Each line is split at its first '=' and both sides are trimmed, so "ro.a = 1.2" gives key
     * "ro.a" and value "1.2". Lines without '=' are skipped, and when a key repeats the last
     * matching line wins because the inner loop never breaks. Returns true even if no key matches;
     * unmatched entries keep otaVal null.
     */
    private Boolean setOtaVersionValues(ArrayList<Version> vList){
        LogUtils.debugLog(SUB_TAG, "setOtaVersionValues(): +");
        Boolean b = false;
        ArrayList<String> lines = FileUtils.getLines(mMetadataFile);
        if ( lines == null ){
            LogUtils.errorLog(SUB_TAG, "setOtaVersionValues(): lines is null!");
            b = false;
        }
        else if ( vList != null ) {
            for (Version v : vList) {
                for (String line : lines) {
                    if ( line.indexOf("=") < 0 ) {
                        continue;
                    }
                    String key = line.substring(0, line.indexOf("=")).trim();
                    String value = line.substring(line.indexOf("=") + 1).trim();
                    if ( key.equals(v.key) ){
                        LogUtils.debugLog(SUB_TAG, "setOtaVersionValues(): found " + key + " = " + value);
                        v.otaVal = value;
                    }
                }
            }
            b = true;
        }
        else {
            LogUtils.errorLog(SUB_TAG, "setOtaVersionValues(): the version list is null!");
            b = false;
        }
        return b;
    }


    /**
     * Same sorting as the base class, whose version is private and so cannot be reused, plus
     * collecting type-3 entries that received an otaVal. An unknown type returns false at once,
     * leaving earlier entries already stored.
     */
    private Boolean setVersionsByCategory(ArrayList<Version> vList){
        LogUtils.debugLog(SUB_TAG, "setVersionsByCategory(): +");
        if ( vList != null ){
            for (Version v : vList) {
                if ( v != null) {
                    // 1: main, 2: android, 3: partition
                    switch (v.type) {
                        case 1:
                            setMainVersion(v);
                            break;
                        case 2:
                            setAndroidVersion(v);
                            break;
                        case 3:
                            addPartitionVersion(v);
                            if ( v.otaVal != null ){
                                addOtaPartitionVersion(v);
                            }
                            break;
                        default:
                            LogUtils.errorLog(SUB_TAG, "setVersions(): the version type " +
                                    v.type + " is not supported");
                            return false;
                    }
                }
            }
        }
        else {
            LogUtils.errorLog(SUB_TAG, "setVersions(): the version list is null!");
            return false;
        }

        return true;
    }

    private void addOtaPartitionVersion(Version v){
        if ( mOtaPartitionVersions == null ){
            mOtaPartitionVersions = new ArrayList<>();
        }
        mOtaPartitionVersions.add(v);
    }

    public ArrayList<Version> getPartitionsVersionsInsideOta(){
        return mOtaPartitionVersions;
    }

    /**
     * Finds the first OTA partition labelled "System" and allows the package when
     * Version.isOtaValHigherThan accepts it against the minimum, e.g. OTA "1.4.2" against "1.4.0"
     * gives true. If the list has no System entry, ret stays false.
     */
    public boolean canApplyPackage(){
        boolean ret = false;

        if ( (mLeastSupportedVersion != null) && (mOtaPartitionVersions != null) ){
            for ( Version v :  mOtaPartitionVersions){
                if ( v.label.equals("System") ){
                    ret = v.isOtaValHigherThan(mLeastSupportedVersion.systemVal);
                    break;
                }
            }
        }
        else {
            // If the device has no least supported version specified or
            // partitions versions inside the package are not present
            // then we don't perform any check and we allow the package
            // to be applied.
            ret = true;
        }
        return ret;
    }
}
