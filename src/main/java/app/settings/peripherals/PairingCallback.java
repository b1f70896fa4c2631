/*
 * Pairing-event listener that, while a headset is plugged into the host, takes the device config
 * out of audio-jack mode and requests audio-jack pairing. A found tag requests it with false,
 * marks LED pairing pending on the device manager, and always shows the timeout. A lost tag
 * requests it with true instead of showing the timeout. The host must be an AudioJackConnector and
 * its device manager an IngenicoReaderAdapter, or the casts throw.
 */
package app.settings.peripherals;

import app.device.ShownEventBus;
import app.payment.DeviceConfig;
import app.payment2.IngenicoReaderAdapter;

public class PairingCallback implements ShownEventBus.StatusListener {

	public final PairingController presenter;

	public PairingCallback(PairingController presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onTagFound(String deviceName) {
		if (((AudioJackConnector) presenter.host).isHeadsetPlugged()) {
			final DeviceConfig deviceConfig = ((AudioJackConnector) presenter.host).router;
			deviceConfig.audioJackMode = false;
			deviceConfig.requestAudioJackPairing(false);
			((IngenicoReaderAdapter) ((AudioJackConnector) presenter.host).router.deviceManager).ledPairingPending = true;

		}
		presenter.view.showTimeout();
	}

	@Override
	public void onTagLost(String deviceName) {

		if (((AudioJackConnector) presenter.host).isHeadsetPlugged()) {
			final DeviceConfig deviceConfig = ((AudioJackConnector) presenter.host).router;
			deviceConfig.audioJackMode = false;
			deviceConfig.requestAudioJackPairing(true);
		} else {
			presenter.view.showTimeout();
		}
	}

	@Override
	public void onTagError(String serialnumber) {
	}
}
