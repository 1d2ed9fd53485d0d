/*
 * Builds a new Version on each call for the ro.xloader.id property, using the constants 3 and 3
 * and the xloader_version string resource looked up through the Context.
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
public class XloaderPartition {
  public static Version getVersion(Context ctx) {
    Version v = new Version(3,
        3,
        "ro.xloader.id", ctx.getResources().getString(R.string.xloader_version));

    return v;
  }
}
