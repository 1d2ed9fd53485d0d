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

    public boolean isOtaValHigherThan(String otherVersion) {
        boolean retVal=false;

        if ( (otaVal != null) && (otherVersion != null) ){
            String[] sub_vers = otaVal.split("[._]");
            String[] sub_otherVers = otherVersion.split("[._]");
            Integer y_version, y_otherVersion;
            Integer x_version = Integer.parseInt (sub_vers[1]);
            Integer x_otherVersion = Integer.parseInt (sub_otherVers[1]);

            if (x_version > x_otherVersion) {
                retVal = true;
            }

            if (x_version < x_otherVersion) {
                retVal= false;
            }

            if(x_version.intValue() == x_otherVersion.intValue()) {
                y_version = Integer.parseInt (sub_vers[2]);
                y_otherVersion = Integer.parseInt (sub_otherVers[2]);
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
