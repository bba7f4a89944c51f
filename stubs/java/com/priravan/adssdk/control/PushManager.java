// Stand-in for the ad SDK's missing com.priravan.adssdk.control.PushManager: hands push ads to its observers.
package com.priravan.adssdk.control;

import com.priravan.adssdk.model.AdverInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushManager {
	public interface PushObserver {
		void onConnected();

		void onPushReceived(AdverInfo info);
	}

	private static final List<PushObserver> sObservers = new CopyOnWriteArrayList<PushObserver>();

	public static void registerObserver(PushObserver observer) {
		if (observer != null && !sObservers.contains(observer)) {
			sObservers.add(observer);
			observer.onConnected();
		}
	}

	public static void dispatch(AdverInfo info) {
		for (PushObserver o : sObservers) {
			o.onPushReceived(info);
		}
	}
}
