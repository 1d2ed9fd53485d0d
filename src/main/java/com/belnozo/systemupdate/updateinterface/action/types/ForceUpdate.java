/*
 * Builds the force-update Action with id 3 and key ro.action.force_update, which the user may
 * edit. Its choices are "none", the default, which is not write-enabled, and "true", which is.
 * Labels come from the given Context's string resources.
 */
package com.belnozo.systemupdate.updateinterface.action.types;

import android.content.Context;

import com.belnozo.systemupdate.R;
import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.systemupdate.updateinterface.action.ActionValue;

import java.util.ArrayList;

public class ForceUpdate {

    // private methods
    private static ArrayList<ActionValue> getValues(Context ctx){
        ArrayList<ActionValue> actionValues = new ArrayList<ActionValue>();
        actionValues.add(new ActionValue(0, "none", ctx.getResources().getString(R.string.action_force_update_value_none), false));
        actionValues.add(new ActionValue(1, "true", ctx.getResources().getString(R.string.action_force_update_value_true), true));
        return actionValues;
    }

    private static ActionValue getDefaultValue(Context ctx){
        // The default is a separate object with the same content as the "none" list entry. A
        // successful match in Action replaces it with the list's own entry.
        ActionValue av = new ActionValue(0, "none", ctx.getResources().getString(R.string.action_force_update_value_none), false);
        return av;
    }

    private static String getLabel(Context ctx){
        return ctx.getResources().getString(R.string.action_force_update_label);
    }

    // public methods
    public static Action getAction(Context ctx){
        Action a = new Action(3, "ro.action.force_update", getLabel(ctx), getDefaultValue(ctx), getValues(ctx), true);
        return a;
    }

}
