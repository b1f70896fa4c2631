/*
 * FlagState subclass built with fixed base values. It carries one extra boolean, enabled7, which
 * is saved and restored under key 0 with no enabled or editable check.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class BoolFlag extends FlagState
{
    public boolean enabled7;
    
    public BoolFlag() {
        super(true, true, false, false);
    }
    
    @Override
    public Map<Integer, Serializable> extraStateMap() {
        Map<Integer, Serializable> map = new HashMap<>();
        map.put(0, enabled7);
        return map;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> map) {
        if(map.containsKey(0)) {
            enabled7 = (Boolean)map.get(0);
        }
    }
}
