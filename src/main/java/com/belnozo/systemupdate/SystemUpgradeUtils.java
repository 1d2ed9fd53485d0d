package com.belnozo.systemupdate;

import android.os.Environment;

import java.io.File;

public final class SystemUpgradeUtils {

	public enum Devices	{
		DL40
	}

	public final static Devices DEVICE = Devices.DL40;

	public static final String UPDATE_RSLT_PROP = Environment.getDownloadCacheDirectory().getPath()+"/recovery/last_result.prop";

	/** The data directory's media folder, of which external storage is a view. */
	public static final String MEDIA_STORAGE_DIR = new File(Environment.getDataDirectory(), "media").getAbsolutePath();
}
