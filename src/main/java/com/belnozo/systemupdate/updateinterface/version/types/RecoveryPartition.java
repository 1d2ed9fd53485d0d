/*
 * Builds a new Version on each call for the ro.recovery.id property, using the constants 6 and 3
 * and the recovery_version string resource looked up through the Context.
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
public class RecoveryPartition {
  public static Version getVersion(Context ctx) {
    Version v = new Version(6,
        3,
        "ro.recovery.id", ctx.getResources().getString(R.string.recovery_version));

    return v;
  }
}
