/*
 * Builds a new Version for the ro.build.version.release property on each call, passing the
 * constants 2 and 2 and the android_version string resource read through the given Context.
 */
package com.belnozo.systemupdate.updateinterface.version.types;

import android.content.Context;

import com.belnozo.systemupdate.R;
import com.belnozo.systemupdate.updateinterface.version.Version;

/**
 * Abstraction layer
 * 
 */
public class AndroidVersion {

    public static Version getVersion(Context ctx) {
        // ctx must not be null, because its resources are read before the Version is constructed.
        Version v = new Version(2,
                2, "ro.build.version.release",
                ctx.getResources().getString(R.string.android_version));

        return v;
    }
}
