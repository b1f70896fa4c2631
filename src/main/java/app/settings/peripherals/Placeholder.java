/*
 * Declares no methods, so implementing it adds no behaviour or obligations.
 */
package app.settings.peripherals;

public interface Placeholder { }
