/*
 * Builds a new Version on each call for the ro.bootloader.id property, using the constants 4 and 3
 * and the bootloader_version string resource from the Context.
 */
package com.belnozo.systemupdate.updateinterface.version.types;

import android.content.Context;

import com.belnozo.systemupdate.R;
import com.belnozo.systemupdate.updateinterface.version.Version;

public class UbootPartition {
  public static Version getVersion(Context ctx) {
    Version v = new Version(4,
        3,
        "ro.bootloader.id", ctx.getResources().getString(R.string.bootloader_version));

    return v;
  }
}
