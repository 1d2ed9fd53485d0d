/*
 * Models one configurable update action: a key, a fixed list of allowed ActionValues and the value
 * currently chosen. Either the OTA metadata or the user can set the value, and both are matched
 * against the list by string. Once OTA has set it, the action is locked, and neither source can
 * change it again.
 */
package com.belnozo.systemupdate.updateinterface.action;

import com.belnozo.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class Action {

    private static String SUB_TAG = "Action";

    public int id;
    public String key;
    public String label;
    public ActionValue value;
    public ArrayList<ActionValue> valueList;
    /**
     * When false, user calls are refused, but the OTA metadata can still set the value.
     */
    private Boolean availableForUser;
    /**
     * Turns true after the first successful OTA set and never returns to false.
     */
    private Boolean isInsideOta;

    // constructor
    public Action(int actionId, String actionKey, String actionLabel, ActionValue actionValue, ArrayList<ActionValue> values, Boolean availableForUser){
        LogUtils.debugLog(SUB_TAG, "Item(" + actionId + "," + actionKey + "," + actionLabel + "," + availableForUser + ")");
        this.id = actionId;
        this.key = actionKey;
        this.label = actionLabel;
        this.value = actionValue;
        this.valueList = values;
        this.availableForUser = availableForUser;
        this.isInsideOta = false;
    }

    // public
    public Boolean setOtaActionValue(String newStringValue){

        Boolean ret = false;

        if(this.isInsideOta){
            LogUtils.errorLog(SUB_TAG, "setOtaActionValue: action: " + this.key + " = " + this.value.stringValue + " has already been set by OTA");
        }else {
            ret = setActionValue(newStringValue);
            if(ret){
                this.isInsideOta = true;
            }
        }
        return ret;
    }

    /**
     * User changes are refused after an OTA set and when the action is not available for the user;
     * either case returns false.
     */
    public Boolean setUserActionValueByStringValue(String newStringValue) {

        Boolean ret = false;

        if(this.isInsideOta){
            LogUtils.errorLog(SUB_TAG, "setUserActionValue: action: "+this.key +" = " + this.value.stringValue+" has already been set by OTA");
        }else{
            if(!this.availableForUser){
                LogUtils.errorLog(SUB_TAG, "setUserActionValue: action: "+this.key +" = " + this.value.stringValue+" is not availableForUser");
            }else{
                ret = setActionValue(newStringValue);
            }
        }
        return ret;
    }

    public Boolean isEditableByUser(){
        LogUtils.debugLog(SUB_TAG, "isEditableByUser() = " + (this.availableForUser && !this.isInsideOta) + ": key=" + key + ", availableForUser=" + this.availableForUser + ", isInsideOta=" + this.isInsideOta);
        return this.availableForUser && !this.isInsideOta;
    }

    public Boolean isInsideOta(){
        return this.isInsideOta;
    }

    // private
    private Boolean setActionValue(String stringValue){

        Boolean ret = false;

        // Takes the first list entry whose stringValue equals the input exactly (case-sensitive).
        // For example, "factory" on a Reset action selects the entry with id 2. The chosen value
        // is the list's own object.
        Iterator<ActionValue> it = valueList.iterator();

        while(it.hasNext()){
            ActionValue currentValue = it.next();
            if(stringValue.equals(currentValue.stringValue)){
                this.value = currentValue;
                ret = true;
                break;
            }
        }
       if(!ret) {
            LogUtils.errorLog(SUB_TAG, "setActionValue: stringValue " + stringValue + " is not valid!");
        }

        return ret;
    }
}
