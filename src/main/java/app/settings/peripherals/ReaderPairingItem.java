/*
 * Immutable value holding a permission step and a granted flag; both are fixed at construction and
 * the getters return them unchanged.
 */
package app.settings.peripherals;

public final class ReaderPairingItem implements MicPermissionState {
	public final MicPermissionState.PermissionStep status;

	public final boolean enabled;

	public ReaderPairingItem(MicPermissionState.PermissionStep status, boolean enabled) {
		this.status = status;
		this.enabled = enabled;
	}

	@Override
	public MicPermissionState.PermissionStep getPermissionStep() {
		return status;
	}

	@Override
	public boolean isPermissionGranted() {
		return enabled;
	}
}
