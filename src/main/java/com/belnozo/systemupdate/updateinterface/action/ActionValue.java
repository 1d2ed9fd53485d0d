/*
 * Holds one choice for an Action: its id, the string matched from metadata and written out, a
 * display label, and whether writing is enabled.
 */
package com.belnozo.systemupdate.updateinterface.action;

public class ActionValue {

    // properties
    public int id;
    public String stringValue;
    public String label;
    /**
     * Actions.writeActionFile writes this value only when this is true.
     */
    public Boolean writeEnabled;

    // constructor
    public ActionValue(int id, String strValue, String label, Boolean writeEnabled){
        this.id = id;
        this.stringValue = strValue;
        this.label = label;
        this.writeEnabled = writeEnabled;
    }


}
