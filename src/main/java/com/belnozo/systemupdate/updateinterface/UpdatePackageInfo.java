/*
 * Gathers what is known about one update package from its metadata file. PackageVersions and
 * Actions are both built from that same file. The package counts as valid only when the action
 * list and the versions both check out.
 */
package com.belnozo.systemupdate.updateinterface;

import android.content.Context;

import com.belnozo.systemupdate.updateinterface.action.Actions;
import com.belnozo.systemupdate.updateinterface.version.PackageVersions;
import com.belnozo.utils.LogUtils;

import java.io.File;

public class UpdatePackageInfo {

    private static String SUB_TAG = "UpdatePackageInfo";

    private Context mCtx = null;

    public PackageVersions versions;
    public Actions actions;
    private File mMetadata = null;

    public UpdatePackageInfo(Context ctx, File metadata){
        LogUtils.debugLog(SUB_TAG, "UpdatePackageInfo+");
        mCtx = ctx;
        versions = new PackageVersions(mCtx, metadata);
        actions = new Actions(mCtx, metadata);
    }

    public Boolean isValidPackage() {
        return actions.areValidActions() && versions.areValidVersions();
    }

    /**
     * Applicability is judged from the versions alone; the actions play no part.
     */
    public Boolean isApplicablePackage() {
        return versions.canApplyPackage();
    }
}
