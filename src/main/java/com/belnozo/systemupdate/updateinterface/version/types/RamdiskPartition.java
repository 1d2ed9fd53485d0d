/*
 * Builds a new Version on each call for the ro.ramdisk.id property, using the constants 7 and 3
 * and the ramdisk_version string resource looked up through the Context.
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
public class RamdiskPartition {
  public static Version getVersion(Context ctx) {
    Version v = new Version(7,
        3,
        "ro.ramdisk.id", ctx.getResources().getString(R.string.ramdisk_version));

    return v;
  }
}
