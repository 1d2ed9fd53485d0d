/*
 * Builds the secure-boot Action with id 2 and key ro.action.set_device_lock, created with
 * availableForUser false. Users therefore cannot change it, and Actions keeps it only when the
 * metadata sets it. As a result, writeActionFile never writes it. Both "0" and "1" are
 * write-enabled, and "1" is the default.
 */
package com.belnozo.systemupdate.updateinterface.action.types;

import android.content.Context;

import com.belnozo.systemupdate.R;
import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.systemupdate.updateinterface.action.ActionValue;

import java.util.ArrayList;

public class SecureBoot {

    // private methods
    private static ArrayList<ActionValue> getValues(Context ctx){
        ArrayList<ActionValue> actionValues = new ArrayList<ActionValue>();
        actionValues.add(new ActionValue(0, "0", ctx.getResources().getString(R.string.action_secure_boot_value_disable), true));
        actionValues.add(new ActionValue(1, "1", ctx.getResources().getString(R.string.action_secure_boot_value_enable), true));
        return actionValues;
    }

    private static ActionValue getDefaultValue(Context ctx){
        // The default is a separate object matching the "1" entry. It stays in place until an OTA
        // line selects a list entry.
        ActionValue av = new ActionValue(1, "1", ctx.getResources().getString(R.string.action_secure_boot_value_enable), true);
        return av;
    }

    private static String getLabel(Context ctx){
        return ctx.getResources().getString(R.string.action_secure_boot_label);
    }


    // public methods
    public static Action getAction(Context ctx){
        Action a = new Action(2, "ro.action.set_device_lock", getLabel(ctx), getDefaultValue(ctx), getValues(ctx), false);
        return a;
    }
}
