/*
 * Immutable pair: the first constructor argument becomes name, the second value.
 */
package app.settings.peripherals;

public final class StringPair {
    public StringPair (final String set, final String out) {
        name = set; value = out; }
    public final String name;
    public final String value; }
