/*
 * Wraps four booleans and round-trips them through a Persistable state map, keyed 0 to 3 in field
 * order: first, second, third, fourth.
 */
package app.settings.flags;

import app.state.Persistable;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class BooleanQuad implements Persistable
{
    public boolean first;
    public boolean second;
    public boolean third;
    public boolean fourth;
    
    public BooleanQuad(boolean a, boolean b, boolean c, boolean d) {
        first = a;
        second = b;
        third = c;
        fourth = d;
    }
    
    @Override
    public Map<Integer, ? extends Serializable> toStateMap() {
        Map<Integer, Boolean> state = new HashMap<>(4);
        state.put(0, first);
        state.put(1, second);
        state.put(2, third);
        state.put(3, fourth);
        return state;
    }
    
    @Override
    public void fromStateMap(Map<Integer, ? extends Serializable> state) {
        // Each key is restored on its own, so a partial map still works: a map holding only keys 0
        // and 2 updates first and third and leaves second and fourth as they were.
        if(state.containsKey(0)) {
            first = (Boolean)state.get(0);
        }
    
        if(state.containsKey(1)) {
            second = (Boolean)state.get(1);
        }
    
        if(state.containsKey(2)) {
            third = (Boolean)state.get(2);
        }
    
        if(state.containsKey(3)) {
            fourth = (Boolean)state.get(3);
        }
    }
}
