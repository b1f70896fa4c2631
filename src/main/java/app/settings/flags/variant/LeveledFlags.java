package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An extended {@link FlagState} that has an integer level and its own enabled state.
 */
public abstract class LeveledFlags extends FlagState
{
    
    
    /**
     * -1 means no level is set. While unset, setLevel accepts one value even when not editable.
     */
    public int level = -1;
    public boolean enabled2;
    
    public LeveledFlags(boolean a, boolean b, boolean c, boolean d) {
        super(a, b, c, d);
        // enabled2 starts true if the first or third argument is true.
        enabled2 = c || a;
    }
    
    /**
     * Sets the level when editable or when no level has been set yet.
     *
     * @param level new value
     */
    public void setLevel(int level) {
        if(this.editable || this.level == -1) {
            this.level = level;
        }
    }
    
    public void setEnabled(boolean enable) {
        if(this.editable) {
            enabled2 = enable;
        }
    }
    
    
    /**
     * Nothing is saved unless editable. Level is saved only when non-negative, so -1 is never
     * written.
     */
    @Override
    public Map<Integer, Serializable> extraStateMap() {
        HashMap<Integer, Serializable> extras = new HashMap<>();
        if(editable) {
            extras.put(0, enabled2);
            if(level >= 0) {
                extras.put(1, level);
            }
        }
        return extras;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
        if(settings.containsKey(0)) {
            setEnabled((Boolean)settings.get(0));
        }
        
        if(settings.containsKey(1)) {
            setLevel((Integer)settings.get(1));
        }
    }
}
