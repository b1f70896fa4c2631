/*
 * FlagState subclass with one gated boolean, enabled5. It is saved under key 1 only while editable
 * and restored through setEnabled.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Binary state flag that can be enabled and disabled.
 */
@SuppressWarnings("unused")
public class OptionalFlag extends FlagState
{
    /**
     * Starts false; no constructor argument sets it.
     */
    public boolean enabled5;
    
    /**
     * Both constructors end with the same fixed base values.
     */
    public OptionalFlag() {
        super(true, true, false, true);
    }
    
    public OptionalFlag(boolean a, boolean b, boolean c, boolean d) {
        // Delegating to this() discards all four arguments.
        this();
    }
    
    /**
     * Applies only when the base flag is enabled and editable.
     */
    public void setEnabled(boolean enabled) {
        if(super.enabled && editable) {
            enabled5 = enabled;
        }
    }
    
    @Override
    public Map<Integer, ? extends Serializable> extraStateMap() {
        Map<Integer, Serializable> stateMap = new HashMap<>();
        // When the flag is not editable the map is empty, so a later restore leaves enabled5
        // unchanged.
        if(editable) {
            stateMap.put(1, enabled5);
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
