package app.settings.peripherals;

import app.device.ShownEventBus;
import app.reader.ui.DialogRequirement;

/**
 * Listener for shown event bus callback on return from microphone settings.
 */
public class MicrophoneSettingsCallback implements ShownEventBus.StatusListener
{
	/** The pairing controller */
	public final PairingController controller;

	/**
	 * Construct adapter.
	 *
	 * @param pairingController Pairing controller
	 */
	public MicrophoneSettingsCallback(final PairingController pairingController)
	{
		controller = pairingController;
	}

	/**
	 * A found tag clears the pending dialog requirement.
	 */
	@Override
	public void onTagFound(final String info)
	{
		((AudioJackConnector) controller.host).session.connectionMode =
				DialogRequirement.NONE;
	}

	@Override
	public void onTagLost(final String info)
	{
		// The step is set before launching app settings, so the return is recognised as coming
		// back from the microphone settings.
		controller.pendingStep =
				LocationPermissionState.PermissionStep
						.AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_MICROPHONE;
		controller.view.startActivityFor((((AudioJackConnector) controller.host)
				.createAppSettingsIntent()));
	}

	@Override
	public void onTagError(final String info)
	{
		// no-op
	}
}
