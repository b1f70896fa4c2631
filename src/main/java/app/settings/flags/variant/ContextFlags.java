/*
 * FlagState subclass that adds no state of its own: extraStateMap returns null, applyExtraState
 * ignores its map, and isSupported and isAvailable never read their Context, so a null argument is
 * accepted.
 */
package app.settings.flags.variant;

import android.annotation.SuppressLint;
import android.content.Context;
import app.state.ContextCheck;
import app.state.FlagState;
import java.io.Serializable;
import java.util.Map;

/**
 * Context based flag; both context checks report false
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ContextFlags extends FlagState implements ContextCheck
{
    
    public ContextFlags(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
    }
    
    @SuppressLint("UseSparseArrays")
    @Override
    public Map<Integer, ? extends Serializable> extraStateMap() {
        // Returns null rather than an empty map, so code that iterates the result must check for
        // null first.
        return null;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> extraStateMap) {}
    
    @Override
    public boolean isSupported(Context context) {
        return false;
    }
    
    @Override
    public boolean isAvailable(Context context) {
        return false;
    }
}
