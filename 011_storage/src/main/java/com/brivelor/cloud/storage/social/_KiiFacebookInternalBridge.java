/*
 * Exposes the package-private factory of KiiFacebookConnect to callers outside this package.
 */
package com.brivelor.cloud.storage.social;

public class _KiiFacebookInternalBridge {

	public static KiiFacebookConnect newKiiFacebookConnectInstance() {
		return KiiFacebookConnect.newInstance();
	}

}
