/*
 * OptionState subclass with nothing of its own; the constructor passes all four booleans through
 * unchanged.
 */
package app.settings.flags.variant;

import app.settings.flags.OptionState;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class FlagVariant extends OptionState
{
    
    public FlagVariant(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
    }
}
