/*
 * Builds the reset Action with id 1 and key ro.action.reset, which the user may edit. It offers
 * "none", the default, which is never written out, and two write-enabled choices, "factory" and
 * "enterprise". Display labels come from the given Context's string resources.
 */
package com.belnozo.systemupdate.updateinterface.action.types;

import android.content.Context;

import com.belnozo.systemupdate.R;
import com.belnozo.systemupdate.updateinterface.action.Action;
import com.belnozo.systemupdate.updateinterface.action.ActionValue;

import java.util.ArrayList;

public class Reset {

    // private methods
    private static ArrayList<ActionValue> getValues(Context ctx){
        ArrayList<ActionValue> actionValues = new ArrayList<ActionValue>();
        actionValues.add(new ActionValue(0, "none", ctx.getResources().getString(R.string.action_reset_value_none), false));
        // List order differs from id order: "factory" (id 2) comes before "enterprise" (id 1).
        // Matching is by string, so position does not affect which entry is found.
        actionValues.add(new ActionValue(2, "factory", ctx.getResources().getString(R.string.action_reset_value_factory), true));
        actionValues.add(new ActionValue(1, "enterprise", ctx.getResources().getString(R.string.action_reset_value_enterprise), true));
        return actionValues;
    }

    private static ActionValue getDefaultValue(Context ctx){
        ActionValue av = new ActionValue(0, "none", ctx.getResources().getString(R.string.action_reset_value_none), false);
        return av;
    }

    private static String getLabel(Context ctx){
        return ctx.getResources().getString(R.string.action_reset_label);
    }

    // public methods
    public static Action getAction(Context ctx){
        Action a = new Action(1, "ro.action.reset", getLabel(ctx), getDefaultValue(ctx), getValues(ctx), true);
        return a;
    }
}
