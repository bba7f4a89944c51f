// Stand-in for the ad SDK's missing com.priravan.adssdk.inter.AppInted: told when a package is installed.
package com.priravan.adssdk.inter;

public interface AppInted {
	void installedApp(String packname, int code, int type);
}
