/*
 * FlagState subclass with a boolean, enabled6, that is always saved under key 0 and restored
 * through setEnabled, so the inherited enabled and editable fields decide whether a restored value
 * takes effect.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class SwitchFlag extends FlagState
{
    public boolean enabled6;
    
    public SwitchFlag(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
        // The initial value comes straight from the first argument, so setEnabled's gate does not
        // apply.
        enabled6 = a;
    }
    
    /**
     * Applies only when the base flag is enabled and editable.
     */
    public void setEnabled(boolean enabled) {
        if(super.enabled && editable) {
            enabled6 = enabled;
        }
    }
    
    @Override
    public Map<Integer, ? extends Serializable> extraStateMap() {
        Map<Integer, Serializable> stateMap = new HashMap<>();
        // The value is saved even when the flag is not editable; restoring that map into a
        // non-editable instance then discards it in setEnabled.
        stateMap.put(0, enabled6);
        return stateMap;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
        
        if(settings.containsKey(0)) {
            this.setEnabled((Boolean)settings.get(0));
        }
    }
}
