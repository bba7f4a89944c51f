// Stand-in for the ad SDK's missing com.priravan.adssdk.net.AdvancedHttpClient: DefaultHttpClient with one retry.
package com.priravan.adssdk.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.UnknownHostException;

public class AdvancedHttpClient extends DefaultHttpClient {
	public AdvancedHttpClient(HttpParams params) {
		super(params);
	}

	/** Sends the request, once more after an I/O failure other than an unknown host. */
	public HttpResponse executeWithRetry(HttpUriRequest request) throws IOException {
		try {
			return execute(request);
		} catch (UnknownHostException e) {
			throw e;
		} catch (IOException e) {
			return execute(request);
		}
	}
}
