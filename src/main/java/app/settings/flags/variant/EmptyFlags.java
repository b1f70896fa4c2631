/*
 * Both extension hooks do nothing: applyExtraState ignores its map and extraStateMap returns null
 * rather than an empty map, so only the inherited FlagState fields carry state.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.Map;

/**
 * A {@link FlagState} without extra state.
 */
public
final class EmptyFlags extends FlagState
{
    
    public EmptyFlags(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
    }
    
    @Override
    public Map<Integer, Serializable> extraStateMap() {
        return null;
    }
}
