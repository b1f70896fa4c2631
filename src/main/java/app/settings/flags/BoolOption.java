/*
 * Wraps one boolean and round-trips it through a Persistable state map under key 0.
 */
package app.settings.flags;

import app.state.Persistable;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class BoolOption implements Persistable
{
    public boolean enabled;
    
    public BoolOption(boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public Map<Integer, ? extends Serializable> toStateMap() {
        Map<Integer, Boolean> state = new HashMap<>(1);
        state.put(0, enabled);
        return state;
    }
    
    @Override
    public void fromStateMap(Map<Integer, ? extends Serializable> state) {
        // A map without key 0 leaves enabled unchanged; a non-Boolean value throws
        // ClassCastException, and a null value throws NullPointerException when unboxed.
        if(state.containsKey(0)) {
            enabled = (Boolean)state.get(0);
        }
    }
}
