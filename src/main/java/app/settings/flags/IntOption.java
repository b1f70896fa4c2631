/*
 * Wraps one int and round-trips it through a Persistable state map under key 0, boxed as an
 * Integer.
 */
package app.settings.flags;

import app.state.Persistable;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class IntOption implements Persistable
{
    public int value;
    
    public IntOption(int value) {
        this.value = value;
    }
    
    @Override
    public Map<Integer, ? extends Serializable> toStateMap() {
        Map<Integer, Integer> state = new HashMap<>(1);
        state.put(0, value);
        return state;
    }
    
    @Override
    public void fromStateMap(Map<Integer, ? extends Serializable> state) {
        // Without key 0, value is kept; the stored value must be an Integer, so a Long or other
        // Number there throws ClassCastException.
        if(state.containsKey(0)) {
            value = (Integer)state.get(0);
        }
    }
}
