/*
 * Builds the X-Kii-SDK header value once, when the class loads, from the SDK version and the
 * Android API level.
 */
package com.brivelor.cloud.storage;

import android.os.Build;
import android.text.TextUtils;

public class SDKClientInfo {

	private static String sdkInfo = null;

	static {
		sdkInfo = "sn=as;sv=" + Kii.getSDKVersion();

		String sdkLevel = Integer.toString(Build.VERSION.SDK_INT);
		if (!TextUtils.isEmpty(sdkLevel)) {
			sdkInfo += ";pv=" + sdkLevel;
		}
	}

	public static String getSDKClientInfo() {
		return sdkInfo;
	}
}
