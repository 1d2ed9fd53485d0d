/*
 * Builds a new Version on each call for the ro.firmware.id property, using the constants 9 and 3
 * and the firmware_version string resource looked up through the Context.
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
public class FirmwarePartition {
  public static Version getVersion(Context ctx) {

    Version v = new Version(9,
        3, "ro.firmware.id",
        ctx.getResources().getString(R.string.firmware_version));

    return v;
  }
}
