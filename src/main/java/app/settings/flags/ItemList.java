/*
 * Holds a list of TenderType2 and persists it as one map entry under key 0, with the list object
 * itself as the value.
 */
package app.settings.flags;

import app.roam.types.TenderType2;
import app.state.Persistable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ItemList implements Persistable
{
    
    public ArrayList<TenderType2> items;
    
    /**
     * The caller's list is kept by reference, so later changes to it show in items.
     */
    public ItemList(ArrayList<TenderType2> tenders) {
        items = tenders;
    }
    
    @Override
    public Map<Integer, ? extends Serializable> toStateMap() {
        Map<Integer, Serializable> state = new HashMap<>(1);
        state.put(0, items);
        return state;
    }
    
    @Override
    public void fromStateMap(Map<Integer, ? extends Serializable> state) {
        if(state.containsKey(0)) {
            // The cast checks only that the value is an ArrayList; element types are checked only
            // when elements are read as TenderType2.
            items = (ArrayList<TenderType2>)state.get(0);
        }
    }
}
