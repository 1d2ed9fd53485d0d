package com.belnozo.systemupdate;

import android.os.Environment;

public final class SystemUpgradeUtils {

	public enum Devices	{
		DL40
	}

	public final static Devices DEVICE = Devices.DL40;

	public static final String UPDATE_RSLT_PROP = Environment.getDownloadCacheDirectory().getPath()+"/recovery/last_result.prop";
}
