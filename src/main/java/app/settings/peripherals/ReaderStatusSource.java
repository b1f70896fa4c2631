package app.settings.peripherals;

import app.reader.ui.PresenterState;

/**
 * Presenter state that also reports whether a pairing was requested.
 */
public interface ReaderStatusSource extends PresenterState {

	boolean isPairingRequested();
}
