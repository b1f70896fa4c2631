/*
 * Extends FlagState with its own enabled4, a tag, a label and a visible flag, saved under keys 0
 * to 3 as enabled4, label, tag and visible. Every setter, and so every restore, applies only when
 * the inherited enabled and editable fields are both true. Otherwise fields keep their current
 * values, which on a fresh instance are null, null and false for tag, label and visible. Only
 * enabled4 is set from a constructor argument.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Has extras tag, label and visible state.
 */
@SuppressWarnings("unused")
public final class TaggedFlags extends FlagState
{
    public boolean enabled4;
    public String tag;
    public String label;
    public boolean visible;
    
    public TaggedFlags(boolean a, boolean b, boolean c, boolean d) {
        super(a, b, c, d);
        enabled4 = a;
    }
    
    public boolean isEnabled() {
       return enabled4;
    }
    
    public String getTag() {
        // Returns "0" whenever tag is null, as on a fresh instance or one where setTag was blocked
        // by the gate.
        return tag == null ? "0" : tag;
    }
    
    public void setEnabled(boolean enabled) {
        if(this.enabled && editable) {
            this.enabled4 = enabled;
        }
    }
    
    public void setTag(String tag) {
        if(enabled && editable) {
            this.tag = tag;
        }
    }
    
    public void setLabel(String label) {
        if(enabled && editable) {
            this.label = label;
        }
    }
    
    public void setVisible(boolean visible) {
        if(enabled && editable) {
            this.visible = visible;
        }
    }
    
    @Override
    public Map<Integer, Serializable> extraStateMap() {
        Map<Integer, Serializable> extras = new HashMap<>();
        extras.put(0, enabled4);
        // label and tag may be null, so the map can hold null values at keys 1 and 2.
        extras.put(1, label);
        extras.put(2, tag);
        extras.put(3, visible);
        return extras;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
        if(settings.containsKey(0)) {
            // The (boolean) cast unboxes, so a null at key 0 or 3 throws NullPointerException
            // before the gate is checked.
            setEnabled(((boolean)settings.get(0)));
        }
        if(settings.containsKey(1)) {
            setLabel((String) settings.get(1));
        }
        if(settings.containsKey(2)) {
            setTag(((String) settings.get(2)));
        }
        if(settings.containsKey(3)) {
            setVisible((boolean) settings.get(3));
        }
    }
}
