/*
 * Builds a new Version on each call for the ro.system.id property, using the constants 8 and 3 and
 * the system_version string resource looked up through the Context.
 */
package com.belnozo.systemupdate.updateinterface.version.types;

import android.content.Context;

import com.belnozo.systemupdate.R;
import com.belnozo.systemupdate.updateinterface.version.Version;

/**
 * Abstraction layer
 * 
 *
 */
public class SystemPartition {
  public static Version getVersion(Context ctx) {
    Version v = new Version(8,
        3,
        "ro.system.id", ctx.getResources().getString(R.string.system_version));

    return v;
  }
}
