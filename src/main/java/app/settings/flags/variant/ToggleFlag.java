/*
 * FlagState subclass with a gated boolean, enabled3, saved under key 1 only while editable and
 * restored through setEnabled. isEnabled ORs enabled3 with the inherited discounted field:
 * enabled3 false with discounted true gives true.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class ToggleFlag extends FlagState
{
    public boolean enabled3;
    
    public ToggleFlag(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
        // Starts as the first argument, assigned directly without the gate.
        enabled3 = a;
    }
    
    /**
     * True if this flag is on or discounted
     */
    public boolean isEnabled() {
        return (enabled3 || discounted);
    }
    
    /**
     * Applies only when the base flag is enabled and editable.
     */
    public void setEnabled(boolean enabled) {
        if(super.enabled && editable) {
            enabled3 = enabled;
        }
    }
    
    @Override
    public Map<Integer, ? extends Serializable> extraStateMap() {
        Map<Integer, Serializable> stateMap = new HashMap<>();
        // When the flag is not editable the map is empty, so a restore leaves enabled3 as it was
        // constructed.
        if(editable) {
            stateMap.put(1, enabled3);
        }
        return stateMap;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
        
        if(settings.containsKey(1)) {
            setEnabled((Boolean)settings.get(1));
        }
    }
}
