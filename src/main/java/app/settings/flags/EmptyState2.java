/*
 * Persistable with no fields: the constructor ignores its argument, toStateMap returns null rather
 * than an empty map, and fromStateMap ignores its input.
 */
package app.settings.flags;

import app.state.Persistable;
import java.io.Serializable;
import java.util.Map;

/**
 * A {@link Persistable} that holds no state.
 */
public class EmptyState2 implements Persistable
{
    
    public EmptyState2(boolean temp) {
    }
    
    @Override
    public Map<Integer, ? extends Serializable> toStateMap() {
        return null;
    }
    
    @Override
    public void fromStateMap(Map<Integer, ? extends Serializable> state) {
    
    }
}
