/*
 * Extends FlagState with its own switch, enabled8, and three int dimensions, saved under keys 0 to
 * 3 as enabled8, width, height and depth. Only the switch is gated: setEnabled needs the inherited
 * enabled and editable fields, while setDimensions and the restore of keys 1 to 3 assign directly
 * with no check.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class DimensionFlags extends FlagState
{
    public boolean enabled8;
    
    public int width, height, depth;
    
    public DimensionFlags(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
        // Starts as the first constructor argument, assigned directly so setEnabled's gate does
        // not apply.
        enabled8 = a;
    }
    
    /**
     * Applies only when the base flag is enabled and editable.
     */
    public void setEnabled(boolean enabled) {
        if(super.enabled && editable) {
            enabled8 = enabled;
        }
    }
    
    /**
     * @return true if any dimension is 0
     */
    public boolean hasZeroDimension() {
        // A fresh instance has all three dimensions at 0, so this returns true until setDimensions
        // or a restore sets nonzero values; negative values count as nonzero.
        return width == 0 || height == 0 || depth == 0;
    }
    
    /**
     * Sets the width, height and depth
     *
     * @param w width
     * @param h height
     * @param d depth
     */
    public void setDimensions(int w, int h, int d) {
        this.width = w;
        this.height = h;
        this.depth = d;
    }
    
    @Override
    public Map<Integer, Serializable> extraStateMap() {
        Map<Integer, Serializable> stateMap = new HashMap<>();
        stateMap.put(0, enabled8);
        stateMap.put(1, width);
        stateMap.put(2, height);
        stateMap.put(3, depth);
        return stateMap;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
        
        if(settings.containsKey(0)) {
            this.setEnabled((Boolean)settings.get(0));
        }
        
        if(settings.containsKey(1)) {
            // An (int) cast on a Serializable unboxes through Integer, so a stored Long or Short
            // throws ClassCastException and a null throws NullPointerException.
            this.width = (int)settings.get(1);
        }
    
        if(settings.containsKey(2)) {
            this.height = (int)settings.get(2);
        }
    
        if(settings.containsKey(3)) {
            this.depth = (int)settings.get(3);
        }
    }
}
