/*
 * FlagState subclass holding a ReaderDevice mode and a boolean, saved under keys 0 and 1 and
 * restored with no enabled or editable check.
 */
package app.settings.flags.variant;

import android.annotation.SuppressLint;
import app.roam.model.ReaderDevice;
import app.state.FlagState;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a reader device mode and a flag.
 */

@SuppressLint("UseSparseArrays")
@SuppressWarnings({"WeakerAccess", "unused"})
public class ModeFlags extends FlagState
{
    
    public ReaderDevice mode;
    public boolean flagged = false; // false by default when not set
    
    public ModeFlags() {
        super(true, true, false, false);
    }
    
    @Override
    public Map<Integer, ? extends Serializable> extraStateMap() {
        Map<Integer, Serializable> extras = new HashMap<>();
        // mode starts null and is stored as is, so key 0 may hold null; this put compiles only
        // because ReaderDevice is a Serializable type.
        extras.put(0, mode);
        extras.put(1, flagged);
        return extras;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> extraStateMap) {
        if(extraStateMap.containsKey(0)) {
            // If key 0 is present with a null value, mode is set back to null.
            mode = (ReaderDevice)extraStateMap.get(0);
        }
        if(extraStateMap.containsKey(1)) {
            flagged = (Boolean)extraStateMap.get(1);
        }
    }
}
