package app.settings.peripherals;

import app.device.ShownEventBus;

/**
 * Callback for shown event bus callback.
 */
public class ControllerCallbackAdapter implements ShownEventBus.StatusListener
{
	/** The pairing controller */
	public final PairingController controller;

	/**
	 * Construct adapter.
	 *
	 * @param pairingController Pairing controller
	 */
	public ControllerCallbackAdapter(final PairingController pairingController)
	{
		controller = pairingController;
	}

	@Override
	public void onTagFound(final String info)
	{
		// no-op
	}

	@Override
	public void onTagLost(final String info)
	{
		// Only a lost tag triggers the microphone permission check. Found and error events are
		// ignored.
		controller.checkMicrophonePermission();
	}

	@Override
	public void onTagError(final String info)
	{
		// no-op
	}
}
