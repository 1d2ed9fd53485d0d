/*
 * Holds one named version entry: its lookup key, category type, display label, and two values
 * filled later, one read from the device and one from an update package. isOtaValHigherThan
 * compares the package value against another version string.
 */
package com.belnozo.systemupdate.updateinterface.version;

import com.belnozo.utils.LogUtils;

public class Version {

    private static String SUB_TAG = "Version";
    public int id;
    public int type;
    public String key;
    public String systemVal;
    public String otaVal;
    public String label;

    public Version(int id, int type, String key, String label){
        LogUtils.debugLog(SUB_TAG, "Item("+id+","+type+","+key+","+label+")");
        this.id = id;
        this.type = type;
        this.key = key;
        this.label = label;
        otaVal = null;
        systemVal = null;
    }

    /**
     * Only the second and third parts, split on '.' or '_', are compared; the first part is
     * ignored. "1.3.5" against "1.3.2" gives true, an equal version also gives true, and "2.1"
     * against "1.4" gives false. A non-numeric part throws NumberFormatException; a null on either
     * side returns false.
     */
    public boolean isOtaValHigherThan(String otherVersion) {
        boolean retVal=false;

        if ( (otaVal != null) && (otherVersion != null) ){
            String[] sub_vers = otaVal.split("[._]");
            String[] sub_otherVers = otherVersion.split("[._]");
            Integer y_version, y_otherVersion;
            // A missing part counts as 0.
            Integer x_version = sub_vers.length > 1 ? Integer.parseInt (sub_vers[1]) : 0;
            Integer x_otherVersion = sub_otherVers.length > 1 ? Integer.parseInt (sub_otherVers[1]) : 0;

            if (x_version > x_otherVersion) {
                retVal = true;
            }

            if (x_version < x_otherVersion) {
                retVal= false;
            }

            if(x_version.intValue() == x_otherVersion.intValue()) {
                y_version = sub_vers.length > 2 ? Integer.parseInt (sub_vers[2]) : 0;
                y_otherVersion = sub_otherVers.length > 2 ? Integer.parseInt (sub_otherVers[2]) : 0;
                if (y_version >= y_otherVersion) {
                    retVal = true;
                } else {
                    retVal= false;
                }
            }
        }
        return retVal;
    }
}
