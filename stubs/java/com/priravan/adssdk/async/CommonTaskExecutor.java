// Stand-in for the ad SDK's missing com.priravan.adssdk.async.CommonTaskExecutor: a shared background pool.
package com.priravan.adssdk.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommonTaskExecutor {
	private static final ExecutorService sPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "azad-task");
		t.setDaemon(true);
		return t;
	});

	public static void execute(Runnable r) {
		sPool.execute(r);
	}
}
