/*
 * Empty interface declaring no members or constants of its own.
 */
package app.settings.peripherals;

public interface ReaderEventMarker
{
}
