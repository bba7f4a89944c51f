// Stand-in for the ad SDK's missing com.priravan.adssdk.model.InstallInterInfo: an install listener with its tag.
package com.priravan.adssdk.model;

import com.priravan.adssdk.inter.AppInted;

public class InstallInterInfo {
	public AppInted mInted;
	public int code;

	public InstallInterInfo(AppInted inted, int code) {
		this.mInted = inted;
		this.code = code;
	}
}
