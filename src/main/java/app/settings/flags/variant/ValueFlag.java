/*
 * FlagState subclass with one boolean, value, saved under key 0 and applied on restore only when
 * the inherited enabled and editable fields are both true.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Flag with an associated boolean value.
 */

@SuppressWarnings("unused")
public final class ValueFlag extends FlagState
{
    public boolean value;
    
    /**
     * The constructor does not touch value, so it starts false.
     */
    public ValueFlag(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
    }
    
    @Override
    public Map<Integer, ? extends Serializable> extraStateMap() {
        Map<Integer, Serializable> extra = new HashMap<>();
        extra.put(0, value);
        return extra;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
        if(settings.containsKey(0)) {
            // The value is unboxed before the gate, so a null or non-Boolean entry throws even
            // when it would not be applied.
            boolean value = (boolean)settings.get(0);
            if(enabled && editable) {
                this.value = value;
            }
        }
    }
}
