/*
 * Empty interface with no members; ReaderConnectionManager is its implementation.
 */
package app.settings.peripherals;

public interface ReaderConnectionSource
{
}
