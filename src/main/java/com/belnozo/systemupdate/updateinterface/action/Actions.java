/*
 * Builds the list of actions offered for an update package and saves the user's choices. The
 * constructor takes the action templates from Board and applies matching key=value lines in the
 * metadata file as OTA values. It keeps only the actions that OTA set or that the user may edit.
 * writeActionFile then copies user values onto that list by id and writes the eligible ones as
 * key=value lines to action.prop in the download cache directory.
 */
package com.belnozo.systemupdate.updateinterface.action;

import android.content.Context;
import android.os.Environment;

import com.belnozo.systemupdate.updateinterface.boards.Board;
import com.belnozo.utils.FileUtils;
import com.belnozo.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class Actions {

    private static String SUB_TAG = "Actions";

    private ArrayList<Action> mActionList;
    private File mMetadataFile = null;
    /**
     * Stays false when the board list is null or the metadata lines cannot be read.
     */
    private Boolean mValidActions = false;

    public Actions(Context ctx, File metadata){

        LogUtils.debugLog(SUB_TAG, "Actions()+");

        mMetadataFile = metadata;
        mActionList = new ArrayList<Action>();

        Board b = new Board(ctx);
        ArrayList<Action> boardActionList = b.getBoardActions();

        // The board action list is missing
        if (boardActionList == null) {
            LogUtils.errorLog(SUB_TAG, "Actions(): The board action list is empty!");
            mValidActions = false;
        }
        else {

            // populate action values reading from metadata file
            if (!createActionList(boardActionList)){
                LogUtils.errorLog(SUB_TAG, "Unable to set OTA action values!");
                mValidActions = false;
            } else {
                mValidActions = true;
            }
        }
    }

    public Boolean areValidActions(){
        return  mValidActions;
    }

    /**
     * Compares every metadata line with every action. The key is the text before the first '=' and
     * the value is the text after it, both trimmed, so "ro.action.reset = factory" gives key
     * "ro.action.reset" and value "factory". Returns true even when no line matches any action.
     */
    private Boolean createActionList(ArrayList<Action> actionList){

        LogUtils.debugLog(SUB_TAG, "createActionList+");
        Boolean ret = false;

        String key;
        String value;

        ArrayList<String> lines = FileUtils.getLines(mMetadataFile);

        if(lines == null){
            LogUtils.errorLog(SUB_TAG,"createActionList: lines is null!");
        }else if(actionList != null) {

            for(Action a : actionList) {

                for(String line : lines){

                    // A line without '=' (blank, a comment) holds no key and is skipped.
                    if(line.indexOf("=") < 0){
                        continue;
                    }
                    key = line.substring(0, line.indexOf("=")).trim();
                    value = line.substring(line.indexOf("=")+1).trim();

                    if(key.equals(a.key)){
                        LogUtils.debugLog(SUB_TAG, "createActionList: found key: " + key + " value: " + value);

                        // Only the first successful OTA set for a key counts; later matching lines
                        // are refused.
                        if(!a.setOtaActionValue(value)){
                            LogUtils.errorLog(SUB_TAG, "createActionList: Cannot set action " + key + " = " + value);
                        }
                    }
                }

                // Drops actions that OTA did not set and the user cannot edit, such as an unset
                // action built with availableForUser false.
                if(a.isInsideOta() || a.isEditableByUser()) {
                    LogUtils.debugLog(SUB_TAG, "createActionList: Adding key: " + a.key + " value: " + a.value.label);
                    mActionList.add(a);
                }
            }
            ret = true;
        }else{
            LogUtils.errorLog(SUB_TAG, "setOtaActionValues(): Action list is null!");
        }

        return ret;
    }

    /**
     * Searches only the filtered list and stops at the first id match. Returns false when the id
     * is absent.
     */
    private Boolean setUserActionValueById(int actionId, String actionStringValue) {
        Boolean ret = false;

        Iterator<Action> it = mActionList.iterator();
        while (it.hasNext()) {
            Action currentAction =  it.next();
            if (actionId == currentAction.id){
                ret = currentAction.setUserActionValueByStringValue(actionStringValue);
                return ret;
            }
        }

        LogUtils.errorLog(SUB_TAG, "setUserActionById(): Action id " + actionId + " not found!");
        return ret;
    }

    public ArrayList<Action> getActions() {
        LogUtils.debugLog(SUB_TAG, "getActions(): +");
        return mActionList;
    }

    /**
     * Applies each chosen value to the stored action with the same id, in order. The first failure
     * stops the loop before any file is written, but values already applied stay in place.
     */
    public boolean writeActionFile(ArrayList<Action> userActionList) {
        LogUtils.debugLog(SUB_TAG, "writeActionFile(): +");

        boolean ret = true;

        for (Action userAction : userActionList) {
            ret = setUserActionValueById(userAction.id, userAction.value.stringValue);
            if (!ret) {
                LogUtils.debugLog(SUB_TAG, "writeActionFile(with user list): FAILED!");
                return false;
            }
        }

        return writeActionFile();
    }

        public boolean writeActionFile() {
        LogUtils.debugLog(SUB_TAG, "writeActionFile(): +");

        boolean ret = true;

        File directory =  Environment.getDownloadCacheDirectory();
        // The path is always action.prop in the download cache directory.
        File actionTxt = new File(directory.getPath() + "/action.prop");

        try {
            actionTxt.createNewFile();

            // Append is false, so any earlier content is replaced.
            try (BufferedWriter bufWrite = new BufferedWriter(new FileWriter(actionTxt, false))) {

                for (Action a : mActionList){
                    // Skips OTA-set actions and values whose writeEnabled is false, so a default such
                    // as "none" writes no line. If no action qualifies, the file ends up empty.
                    if (!a.isInsideOta() && a.isEditableByUser() && a.value.writeEnabled) {
                        LogUtils.debugLog(SUB_TAG, "writeActionFile(): writing: " + a.key + "=" + a.value.stringValue);
                        bufWrite.write(a.key + "=" + a.value.stringValue + "\n");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
            LogUtils.errorLog(SUB_TAG, "writeActionFile(): ERROR!");
        }
        return ret;
    }
}
