/*
 * Reads a recovery results text file of KEY=VALUE lines and turns it into a fixed table of update
 * steps, each holding one of five outcome codes, so the Android side can report what happened. The
 * constructor builds the Key and Value catalogues, seeds one Property per key with UNKNOWN, then
 * parses the file through getRows, parseFile and parseKeyVal, which overwrite matching entries.
 * Afterwards the public query methods read only the Properties list, isValidTxtFormat and
 * ErrorMsg; they derive an overall pass/fail, a numeric error code, a numeric update type and a
 * message. Ids in Key and Value are enum ordinals, which the query methods use to index back into
 * KeyCode and ValueCode.
 */
package com.belnozo.systemupdate;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class RecoveryToAndroid {

    private static String TAG = "RecoveryToAndroid";
    /**
     * Set true when parsing starts and cleared by any missing file, read failure, line without "=",
     * unknown key or value, or exception; getIntentErrorCode returns 10 whenever it is false.
     */
    private boolean isValidTxtFormat = false;
    private File FILE = null;
    /**
     * Always holds one entry per Key, 15 in all, in the same order as Keys; parsing replaces
     * values but never adds or removes entries.
     */
    public ArrayList<Property> Properties  = new ArrayList<Property>();
    /**
     * Text of the last MSG line in the file, or null when the file has none.
     */
    public String ErrorMsg = null;
    /**
     * Indexed by KeyCode and ValueCode ordinals, so the resource arrays need at least 15 and 5
     * entries, or the constructor throws ArrayIndexOutOfBoundsException.
     */
    private String[] keyLabels;
    private String[] valueLabels;
    /**
     * Each Value and Key pairs an enum ordinal with the token expected in the file; KeyCode.MODEL
     * is matched by the token DEVICE.
     */
    ArrayList<Value> Values;
    ArrayList<Key> Keys;
    /**
     *
     * @param fileTxt is path of the file to be parsed
     * @param removeResults is true to delete the file after it has been parsed.
     */
    public RecoveryToAndroid(Context ctx, String fileTxt, boolean removeResults) {
        // Catalogues and default properties are built before the file is touched, so a missing or
        // unreadable file still leaves every step at UNKNOWN.
        Log.d(TAG, "RecoveryToAndroid+");
        FILE = new File(fileTxt);

        keyLabels = ctx.getResources().getStringArray(R.array.update_results_key_array);
        valueLabels = ctx.getResources().getStringArray(R.array.update_results_value_array);

        Values = new ArrayList<Value>();
        Keys = new ArrayList<Key>();

        // Value ids must equal ValueCode ordinals because isOverallSuccess and getIntentErrorCode
        // compare or index with them.
        Values.add(new Value(ValueCode.OK.ordinal(), "OK", valueLabels[ValueCode.OK.ordinal()]));
        Values.add(new Value(ValueCode.KO.ordinal(), "KO", valueLabels[ValueCode.KO.ordinal()]));
        Values.add(new Value(ValueCode.NR.ordinal(), "NOT_REQUIRED", valueLabels[ValueCode.NR.ordinal()]));
        Values.add(new Value(ValueCode.UN.ordinal(), "UNKNOWN", valueLabels[ValueCode.UN.ordinal()]));
        Values.add(new Value(ValueCode.RND.ordinal(), "REQUIRED_NOT_DONE", valueLabels[ValueCode.RND.ordinal()]));

        // MSG and UNKNOWN get no Key, so lookups for those tokens return null; MSG is handled
        // separately in parseFile.
        Keys.add(new Key(KeyCode.POWER.ordinal(), "POWER", keyLabels[KeyCode.POWER.ordinal()]));
        Keys.add(new Key(KeyCode.SIGNATURE.ordinal(), "SIGNATURE", keyLabels[KeyCode.SIGNATURE.ordinal()]));
        Keys.add(new Key(KeyCode.MODEL.ordinal(), "DEVICE", keyLabels[KeyCode.MODEL.ordinal()]));
        Keys.add(new Key(KeyCode.XLOADER.ordinal(), "XLOADER", keyLabels[KeyCode.XLOADER.ordinal()]));
        Keys.add(new Key(KeyCode.BOOTLOADER.ordinal(),"BOOTLOADER" , keyLabels[KeyCode.BOOTLOADER.ordinal()]));
        Keys.add(new Key(KeyCode.FIRMWARE.ordinal(), "FIRMWARE", keyLabels[KeyCode.FIRMWARE.ordinal()]));
        Keys.add(new Key(KeyCode.KERNEL.ordinal(), "KERNEL", keyLabels[KeyCode.KERNEL.ordinal()]));
        Keys.add(new Key(KeyCode.RAMDISK.ordinal(), "RAMDISK", keyLabels[KeyCode.RAMDISK.ordinal()]));
        Keys.add(new Key(KeyCode.RECOVERY.ordinal(), "RECOVERY", keyLabels[KeyCode.RECOVERY.ordinal()]));
        Keys.add(new Key(KeyCode.SYSTEM.ordinal(), "SYSTEM", keyLabels[KeyCode.SYSTEM.ordinal()]));
        Keys.add(new Key(KeyCode.FACTORY_RESET.ordinal(), "FACTORY_RESET", keyLabels[KeyCode.FACTORY_RESET.ordinal()]));
        Keys.add(new Key(KeyCode.ENTERPRISE_RESET.ordinal(), "ENTERPRISE_RESET", keyLabels[KeyCode.ENTERPRISE_RESET.ordinal()]));
        Keys.add(new Key(KeyCode.DEVICE_LOCK.ordinal(), "DEVICE_LOCK", keyLabels[KeyCode.DEVICE_LOCK.ordinal()]));
        Keys.add(new Key(KeyCode.DEVICE_UNLOCK.ordinal(), "DEVICE_UNLOCK", keyLabels[KeyCode.DEVICE_UNLOCK.ordinal()]));
        Keys.add(new Key(KeyCode.ERROR.ordinal(), "ERROR", keyLabels[KeyCode.ERROR.ordinal()]));

        // getValueById(UN) is looked up anew for each property, but all properties share the same
        // Value instance until parsing replaces it.
        for (int i=0; i < Keys.size() ; i++){
            Property prop = new Property(Keys.get(i), getValueById(ValueCode.UN.ordinal()));
            Properties.add(prop);
        }

        if(FILE.exists()){
            Log.d(TAG, "PostUpdateResults the file exists" );
            parseFile();
            // Deletion follows parsing whatever its outcome, so an invalid file is removed too
            // when removeResults is true.
            if(removeResults)
                FILE.delete();
        }else{
            Log.d(TAG, "PostUpdateResults the file doesn't exist!" );
            isValidTxtFormat  = false;
        }
    }

    /**
     * Exact, case-sensitive match on the file token; returns the first match or null.
     */
    private Key getKeyByValue(String val){
        Key retval =null;
        for(int i=0; i < Keys.size(); i++ ){
            if(Keys.get(i).val.equals(val) ){
                retval = Keys.get(i);
                break;
            }
        }
        return retval;
    }

    /**
     * Linear search by ordinal; returns null and logs when no Value has that id.
     */
    private Value getValueById(int id){
        Value retval = null;
        for(int i=0; i < Values.size(); i++ ){
            if(Values.get(i).id == id){
                retval = Values.get(i);
                break;
            }
        }

        if(retval == null)
            Log.e(TAG, "getValueById: Property not found!");

        return retval;
    }

    /**
     * Case-sensitive match, so "ok" in the file does not match "OK" and yields null.
     */
    private Value getValueByValue(String value){
        Value retval = null;
        for(int i=0; i < Values.size(); i++ ){
            if(Values.get(i).val.equals(value)){
                retval = Values.get(i);
                break;
            }
        }

        if(retval == null)
            Log.e(TAG, "getValueByValue: Error!");
        return retval;
    }

    /**
     * Resolves the token to a Key, then finds the Property whose key id matches; null when the
     * token is unknown.
     */
    private Property getPropertybyKeyValue(String key){
        Key key_id = getKeyByValue(key);

        if(key_id != null){
            for(int i=0; i < Properties.size(); i++ ){
                Property retval = Properties.get(i);
                if(retval.key.id == key_id.id ){
                    return retval;
                }
            }
        }else{
            Log.e(TAG, "getPropertybyKeyValue: Error!" );
            return null;
        }

        Log.e(TAG, "getPropertybyKeyValue: Error!" );
        return null;
    }

    /**
     * Returns true only when both key and value tokens are known, replacing the stored value; a
     * repeated key is simply overwritten, so the last line wins.
     */
    public boolean parseKeyVal(String key, String val) {
        Property p = getPropertybyKeyValue(key);
        if ( p != null) {
            Value value = getValueByValue(val);
            if ( value != null) {
                p.value = value;
                return true;
            } else {
                Log.e(TAG, "parseKeyVal: Error!" );
            }
        }
        Log.e(TAG, "parseKeyVal: Error!" );

        return false;
    }

    /**
     * NOT_REQUIRED, UNKNOWN and OK count as success; KO and REQUIRED_NOT_DONE count as failure.
     */
    public boolean isSuccess(ValueCode val){
        switch (val){
            case NR:
               return true;
            case UN:
                return true;
            case OK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stops at the first failing property; with no file every entry is UNKNOWN, so the result is
     * true.
     */
    public boolean isOverallSuccess(){
        boolean retval = true;
        Log.d(TAG, "isOverallSuccess+");
        for (int i = 0; i < Properties.size(); i++){
            Property p = Properties.get(i);
            if(! isSuccess(ValueCode.values()[p.value.id])){
                retval = false;
                break;
            }
        }
        return retval;
    }

    /**
     * A bad line marks the format invalid but the loop goes on, so valid later lines are still
     * applied.
     */
    private void parseFile(){
        Log.d(TAG, "parseFile+");
        ArrayList<String> lines;
        String tempLine;

        isValidTxtFormat=true;

        lines = getRows();

        if(lines != null){
            try{
                for(int i = 0; i<lines.size();i++){

                    tempLine=lines.get(i);

                    // readLine already strips line terminators, so in practice only truly empty
                    // lines are skipped; a line holding only spaces is marked invalid below.
                    if(!tempLine.equals("") && !tempLine.equals("\n")){

                        // A line without "=" marks the format invalid and the loop goes on.
                        if(tempLine.indexOf("=") < 0){
                            isValidTxtFormat=false;
                            continue;
                        }
                        String key = tempLine.substring(0, tempLine.indexOf("=")).trim();
                        // Everything after the first "=" is the value, so "MSG=a=b" stores "a=b".
                        String value = tempLine.substring(tempLine.indexOf("=")+1).trim();

                        Log.d(TAG, "Line: " + tempLine + " Key:" + key + " Value:" + value);

                        // MSG is checked before parseKeyVal because it has no Key entry and would
                        // otherwise mark the format invalid.
                        if(key.equals("MSG")){
                            Log.d(TAG, "MSG string found :" + value );
                            ErrorMsg = value;
                        }
                        else{
                            boolean val_result = parseKeyVal(key, value);
                            if(!val_result){
                                isValidTxtFormat=false;
                                Log.e(TAG, "Invalid key-value");
                            }
                        }

                    }
                }
            }
            catch(Exception e){
                // Catching Exception covers anything thrown from parseKeyVal.
                e.printStackTrace();
                isValidTxtFormat=false;
            }
        }
        else{
            isValidTxtFormat=false;
        }
    }

    /**
     * Returns every line in file order, or null on IOException, which parseFile treats as an
     * invalid format.
     */
    private ArrayList<String> getRows(){
        ArrayList<String> retval = new ArrayList<String >();
        try(BufferedReader br = new BufferedReader(new FileReader(FILE))){
            String line;
            while((line = br.readLine()) != null){
                retval.add(line);
            }

        }catch(IOException e){
            retval = null ;
        }

        return retval;
    }

    /**
     * Result is 10 for an invalid file, 0 when no step is KO, otherwise the code mapped from the
     * first KO step in Properties order.
     */
    public int getIntentErrorCode(){
        int error_code = 0;
        KeyCode[] vals = KeyCode.values();
        if(isValidTxtFormat){
            // the first property that failed decides the error code
            for (Property p: Properties) {
                // Only KO counts here; REQUIRED_NOT_DONE leaves the code at 0 although
                // isOverallSuccess reports failure. Example: KERNEL=KO and SYSTEM=KO give 22, since
                // KERNEL precedes SYSTEM; ERROR=KO falls to default and gives 0.
                if(p.value.id == ValueCode.KO.ordinal()){
                    switch(vals[p.key.id]){
                        case POWER:
                            error_code = 4;
                            break;
                        case SIGNATURE:
                            error_code = 5;
                            break;
                        case MODEL:
                            error_code = 7;
                            break;
                        case XLOADER:
                            error_code = 20;
                            break;
                        case BOOTLOADER:
                            error_code = 21;
                            break;
                        case FIRMWARE:
                            error_code = 26;
                            break;
                        case KERNEL:
                            error_code = 22;
                            break;
                        case RAMDISK:
                            error_code = 23;
                            break;
                        case RECOVERY:
                            error_code = 24;
                            break;
                        case SYSTEM:
                            error_code = 25;
                            break;
                        case FACTORY_RESET:
                            error_code = 30;
                            break;
                        case ENTERPRISE_RESET:
                            error_code = 31;
                            break;
                        case DEVICE_LOCK:
                            error_code = 32;
                            break;
                        case DEVICE_UNLOCK:
                            error_code = 33;
                            break;
                        case UNKNOWN:
                            error_code = 1;
                            break;
                        default:
                            break;
                    }

                    break;
                }
            }
        }else{
            error_code = 10;
        }
        return error_code;
    }

    /**
     * Starts at 2 and changes only when no firmware-type step was reported and exactly one of the
     * four reset or lock steps was.
     */
    public int getIntentUpdateType(){
        int update_type = 2;
        Log.d(TAG, "getIntentUpdateType+");
        KeyCode[] vals = KeyCode.values();
        boolean found_firmware =false;
        boolean found_factory_rst =false;
        boolean found_enterprise_rst =false;
        boolean found_device_lock =false;
        boolean found_device_unlock =false;

        for (Property p: Properties) {
            // Any reported value other than UNKNOWN counts as present, including KO and
            // NOT_REQUIRED; POWER, SIGNATURE, MODEL and ERROR are ignored.
            if(p.value.id != ValueCode.UN.ordinal()){
                switch(vals[p.key.id]){
                    case XLOADER:
                    case BOOTLOADER:
                    case FIRMWARE:
                    case KERNEL:
                    case RAMDISK:
                    case RECOVERY:
                    case SYSTEM:
                        Log.d(TAG, "getIntentUpdateType: found firmware");
                        found_firmware=true;
                        break;
                    case FACTORY_RESET:
                        Log.d(TAG, "getIntentUpdateType: found factory rst");
                        found_factory_rst=true;
                        break;
                    case ENTERPRISE_RESET:
                        Log.d(TAG, "getIntentUpdateType: found enterprise rst");
                        found_enterprise_rst=true;
                        break;
                    case DEVICE_LOCK:
                        Log.d(TAG, "getIntentUpdateType: found device lock");
                        found_device_lock=true;
                        break;
                    case DEVICE_UNLOCK:
                        Log.d(TAG, "getIntentUpdateType: found device unlock");
                        found_device_unlock=true;
                        break;

                    default:
                        break;
                }
            }
        }

        // Check update type

        if(!found_firmware){
            // Example: FACTORY_RESET=OK with all others UNKNOWN gives 3; adding DEVICE_LOCK=OK
            // makes two flags true, so the result stays 2.
            if(found_factory_rst && !found_enterprise_rst && !found_device_lock && !found_device_unlock){
                update_type = 3;
            }
            else if(found_enterprise_rst && !found_factory_rst && !found_device_lock && !found_device_unlock){
                update_type = 4;
            }
            else if(found_device_lock && !found_enterprise_rst && !found_factory_rst && !found_device_unlock){
                update_type = 5;
            }
            else if(found_device_unlock && !found_enterprise_rst && !found_factory_rst && !found_device_lock){
                update_type = 6;
            }
        }

        return update_type;
    }

    /**
     * A MSG line is returned only when some step failed; on overall success the result is null
     * even if MSG was present.
     */
    public String getErrorMessage(){
        String err_msg = null;
        if( isOverallSuccess()){
            err_msg = null;
        }
        else{
            err_msg = ErrorMsg;
        }
        return err_msg;
    }

    /**
     * Parcel format is key id, key token, key label, then value id, value token, value label; the
     * creator must read in that same order.
     */
    static class Property implements Parcelable
    {
        public Key key;
        public Value value;

        public Property(Key key, Value value){
            this.key=key;
            this.value=value;
        }

        public int describeContents()
        {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags)
        {
            Log.d(TAG, "writeToParcel: "+ key.id + " " + key.val + " " + key.label + " " + value.id + " " + value.val + " " + value.label + " ");
            dest.writeInt(key.id);
            dest.writeString(key.val);
            dest.writeString(key.label);
            dest.writeInt(value.id);
            dest.writeString(value.val);
            dest.writeString(value.label);
        }

        /**
         * Rebuilds fresh Key and Value objects from the parcel, so they are not the instances held
         * in the Keys and Values lists.
         */
        public static Parcelable.Creator<Property> CREATOR = new Parcelable.Creator<Property>()
        {
            public Property createFromParcel(Parcel in)
            {

                int key_id = in.readInt();
                String key_val = in.readString();
                String key_label = in.readString();

                int value_id = in.readInt();
                String value_val = in.readString();
                String value_label = in.readString();

                Key k = new Key(key_id, key_val, key_label);
                Value v = new Value(value_id, value_val, value_label);

                Property prop = new Property(k, v);

                return prop;
            }

            public Property[] newArray(int size)
            {
                return new Property[size];
            }
        };

    }

    /**
     * id is a ValueCode ordinal, val the file token, label the display text from the value
     * resource array.
     */
    public static class  Value{

        int id;
        String val;
        String label;

        public Value(int _id, String _val,String _label){
            Log.d(TAG, "Value(" + _id + "," + _val + "," +_label + ")");
            id=_id;
            val=_val;
            label=_label;
        }
    }

    /**
     * id is a KeyCode ordinal, val the file token, label the display text from the key resource
     * array.
     */
    public static class Key{
        int id;
        String val;
        String label;
        public Key(int _id, String _val,String _label){
            Log.d(TAG, "Key(" + _id + "," + _val + "," +_label + ")");
            id=_id;
            val=_val;
            label=_label;
        }
    }

    /**
     * Declaration order is significant: ordinals index valueLabels and are stored as Value ids.
     */
    public enum ValueCode {
        OK,         // OK

        KO,         // KO

        NR,         // NOT_REQUIRED

        UN,         // UNKNOWN

        RND        // REQUIRED_NOT_DONE

    }

    /**
     * Declaration order is significant: ordinals index keyLabels and are stored as Key ids, which
     * the switches map back through values().
     */
    public enum KeyCode{
        POWER,
        SIGNATURE,
        MODEL,
        XLOADER,
        BOOTLOADER,
        FIRMWARE,
        KERNEL,
        RAMDISK,
        RECOVERY,
        SYSTEM,
        FACTORY_RESET,
        ENTERPRISE_RESET,
        DEVICE_LOCK,
        DEVICE_UNLOCK,
        ERROR,
        MSG,
        UNKNOWN
    }
}
