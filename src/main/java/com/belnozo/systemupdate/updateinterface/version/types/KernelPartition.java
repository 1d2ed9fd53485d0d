/*
 * Builds a new Version on each call for the ro.kernel.id property, using the constants 5 and 3 and
 * the kernel_version string resource looked up through the Context.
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
public class KernelPartition {
  public static Version getVersion(Context ctx) {
    Version v = new Version(5,
        3,
        "ro.kernel.id", ctx.getResources().getString(R.string.kernel_version));

    return v;
  }
}
