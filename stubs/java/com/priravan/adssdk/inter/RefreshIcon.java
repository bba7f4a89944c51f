// Stand-in for the ad SDK's missing com.priravan.adssdk.inter.RefreshIcon: told when an icon has been cached.
package com.priravan.adssdk.inter;

public interface RefreshIcon {
	void refreshIcon();
}
