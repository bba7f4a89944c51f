// Stand-in for the ad SDK's missing com.priravan.common.net.ApnInfo: an APN name with its proxy.
package com.priravan.common.net;

public class ApnInfo {
	private final String apn;
	private final String proxy;
	private final int port;

	public ApnInfo(String apn, String proxy, int port) {
		this.apn = apn;
		this.proxy = proxy;
		this.port = port;
	}

	public String getApn() {
		return apn;
	}

	public String getProxy() {
		return proxy;
	}

	public int getPort() {
		return port;
	}
}
