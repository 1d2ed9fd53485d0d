/*
 * Collects the device's current versions: Board supplies the entries, each gets its systemVal from
 * the matching Android system property, and each is then filed as the main version, the Android
 * version or one of the partition versions by its type. areValidVersions reports whether every
 * step succeeded; the getters can return null when a category had no entry or a step failed.
 * Subclasses use the protected constructor and call the protected helpers themselves.
 */
package com.belnozo.systemupdate.updateinterface.version;

import android.content.Context;

import com.belnozo.systemupdate.updateinterface.boards.Board;
import com.belnozo.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Versions {

    private static String SUB_TAG = "Versions";
    protected Version mMainVersion;
    protected Version mAndroidVersion;
    protected ArrayList<Version> mPartitionVersions;
    protected Boolean mValidVersions;

    /**
     * Leaves everything empty and invalid so that a subclass can run its own build steps.
     */
    protected Versions(){
        LogUtils.debugLog(SUB_TAG, "Versions(): void constructor");
        mMainVersion = null;
        mAndroidVersion = null;
        mPartitionVersions = null;
        mValidVersions = false;
    }

    /**
     * Steps stop at the first failure, leaving mValidVersions false and possibly some fields only
     * partly filled.
     */
    public Versions(Context ctx){
        LogUtils.debugLog(SUB_TAG, "Versions(): +");
        mMainVersion = null;
        mAndroidVersion = null;
        mPartitionVersions = null;
        mValidVersions = false;

        Board b = new Board(ctx);
        ArrayList<Version> versionList = b.getBoardVersions();
        if ( versionList == null ) {
            LogUtils.errorLog(SUB_TAG, "Versions(): The board version list is empty!");
            mValidVersions = false;
        }
        else if ( ! retrieveSystemVersionValues(versionList) ) {
            LogUtils.errorLog(SUB_TAG, "Versions(): Unable to set system version values!");
            mValidVersions = false;
        }
        else if ( ! setVersionsByCategory(versionList) ) {
            LogUtils.errorLog(SUB_TAG, "Unable to set versions by category!");
            mValidVersions = false;
        }
        else {
            mValidVersions = true;
        }
    }

    /**
     * A null entry is skipped; a type other than 1, 2 or 3 stops the loop and returns false,
     * though entries filed before it stay set.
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

    /**
     * SystemProperties is reached through reflection and its static get(String) is invoked for
     * each entry's key, so the first argument to invoke is ignored. Any exception aborts the loop
     * and returns false, leaving earlier entries with their value and later ones unchanged.
     */
    protected Boolean retrieveSystemVersionValues(ArrayList<Version> versionList){
        LogUtils.debugLog(SUB_TAG, "retrieveSystemVersionValues(): +");
        Boolean b = false;
        if ( versionList != null ) {
            try{
                Class c = Class.forName("android.os.SystemProperties");
                Method method = c.getMethod("get", new Class[] { String.class });
                for (Version version : versionList) {
                    String s = (String) method.invoke(c, new Object[] {version.key});
                    LogUtils.debugLog(SUB_TAG, "retrieveSystemVersionValues(): found " + version.key + " = " + s);
                    version.systemVal = s;
                }
                b = true;
            }
            catch(Exception e){
                e.printStackTrace();
                b = false;
            }
        }
        else{
            LogUtils.errorLog(SUB_TAG, "retrieveSystemVersionValues(): versionList is null!");
            b = false;
        }
        return b;
    }

    /**
     * The first main entry wins; later ones are logged and dropped.
     */
    protected void setMainVersion(Version v){
        if ( mMainVersion != null ){
            LogUtils.errorLog(SUB_TAG, "setMainVersion(): Main version is already set. Skip!");
        }
        else{
            mMainVersion = v;
        }
    }

    /**
     * As with the main version, the first entry is kept and later ones are dropped.
     */
    protected void setAndroidVersion(Version v){
        if ( mAndroidVersion != null){
            LogUtils.errorLog(SUB_TAG, "setAndroidVersion(): Android version is already set. Skip!");
        }
        else {
            mAndroidVersion = v;
        }
    }

    /**
     * Created on first use, so getPartitionVersions returns null until a type-3 entry arrives.
     */
    protected void addPartitionVersion(Version v) {
        if ( mPartitionVersions == null ){
            mPartitionVersions = new ArrayList<>();
        }

        mPartitionVersions.add(v);
    }

    /**
     * Both constructors always set this to true or false, never null.
     */
    public Boolean areValidVersions(){
        return mValidVersions;
    }

    public ArrayList<Version> getPartitionVersions(){
        return mPartitionVersions;
    }

    public Version getMainVersion(){
        return mMainVersion;
    }

    public Version getAndroidVersion(){
        return mAndroidVersion;
    }
}
