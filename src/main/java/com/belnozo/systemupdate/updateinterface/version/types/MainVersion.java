/*
 * Returns a freshly built Version for the ro.build.id property, combining the constants 1 and 1
 * with the main_version string resource from the given Context; no instance is cached between
 * calls.
 */
package com.belnozo.systemupdate.updateinterface.version.types;

import android.content.Context;

import com.belnozo.systemupdate.R;
import com.belnozo.systemupdate.updateinterface.version.Version;

/**
 * <i>MainVersion</i> is a static class that returns the <i>Main</i> version of the device's system.
 * 
 * The <i>Main</i> version is defined by the <i>ro.build.id</i> property.
 * 
 */
public class MainVersion {

  /**
   * @param ctx
   *          Application context
   * @return The <i>Main</i> version of the system
   */
  public static Version getVersion(Context ctx) {

    // ctx must not be null, because getResources is called on it before the Version is created,
    // and a null would end in a NullPointerException.
    Version v = new Version(1,
        1,
        "ro.build.id", ctx.getResources().getString(R.string.main_version));

    return v;
  }
}
