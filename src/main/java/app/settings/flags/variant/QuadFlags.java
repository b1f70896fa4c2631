/*
 * OptionState subclass that only passes its four constructor booleans to the parent.
 */
package app.settings.flags.variant;

import app.settings.flags.OptionState;

@SuppressWarnings({"unused"})
public final class QuadFlags extends OptionState
{
    
    public QuadFlags(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
    }
}
