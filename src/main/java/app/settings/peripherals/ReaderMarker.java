package app.settings.peripherals;

/**
 * Marker interface.
 */
public interface ReaderMarker {}
