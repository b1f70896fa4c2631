/*
 * Adds nothing to LeveledFlags: level starts at -1, and enabled2 starts as a || c.
 */
package app.settings.flags.variant;

/**
 * A {@link LeveledFlags} variant.
 */
@SuppressWarnings("unused")
public final class CountedFlags extends LeveledFlags
{
    public CountedFlags(boolean a, boolean b, boolean c, boolean d) {
        super(a, b, c, d);
    }
}
