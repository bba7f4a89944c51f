package it.brivivik.volumeace;

import android.media.AudioManager;

/**
 * The runnable of the legacy LockService: every 2 seconds it sets the ring and music volumes back
 * to the levels the service locked.
 */
public class VolumeLocker implements Runnable {

	private LockService service;

	public VolumeLocker(LockService service) {
		this.service = service;
	}

	@Override
	public void run() {
		AudioManager audioManager = service.audioManager;

		if (service.lockRing && audioManager.getStreamVolume(AudioManager.STREAM_RING) != service.ringVolume) {
			//change back
			audioManager.setStreamVolume(AudioManager.STREAM_RING, service.ringVolume, 0);
		}
		if (service.lockMedia && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != service.musicVolume) {
			//change back
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, service.musicVolume, 0);
		}

		// onDestroy sets handler to null, which ends the loop.
		if (service.handler != null)
			service.handler.postDelayed(this, 2000);
	}
}
