/*
 * FlagState subclass whose two booleans are saved under key 0 (secondary) and key 1 (primary). A
 * restore never changes primary or secondary, so both stay false. The reads still throw
 * ClassCastException for a non-Boolean value and NullPointerException for a null one.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public final class BooleanPair extends FlagState
{
    public boolean primary = false;
    public boolean secondary = false;
    
    public BooleanPair() {
        super(false, false, false, false);
    }
    
    @Override
    public Map<Integer, ? extends Serializable> extraStateMap() {
        Map<Integer, Serializable> flag = new HashMap<>();
        flag.put(0, secondary);
        flag.put(1, primary);
        return flag;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
        // Values are read but not applied
        if(settings.containsKey(0)) {
            ((Boolean)settings.get(0)).booleanValue();
        }
        if(settings.containsKey(1)) {
            ((Boolean)settings.get(1)).booleanValue();
        }
    }
}
