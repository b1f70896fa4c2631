package app.settings.peripherals;

import app.reader.ui.PresenterState;

/**
 * Presenter state that also reports whether a reader is connected.
 */
public interface ReaderStatusSource extends PresenterState {

	boolean isConnected();
}
