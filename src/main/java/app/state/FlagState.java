/*
 * Base for option states holding four booleans, saved under keys 0 to 3 in the order enabled,
 * inclusive, discounted, editable. Subclasses add their own data through a separate extra map from
 * extraStateMap and applyExtraState; subclasses here reuse keys 0 and 2 there, so merging that map
 * into the base map would overwrite base entries.
 */
package app.state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class FlagState implements Persistable {

   @Override
   public Map<Integer, ? extends Serializable> toStateMap() {
      Map<Integer, Serializable> map = new HashMap<>(4);
      map.put(0, enabled);
      map.put(1, inclusive);
      map.put(2, discounted);
      map.put(3, editable);
      return map;
   }

   @Override
   public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
      if (stateMap.containsKey(0)) {
         enabled = (Boolean) stateMap.get(0);
      }
      if (stateMap.containsKey(1)) {
         inclusive = (Boolean) stateMap.get(1);
      }
      if (stateMap.containsKey(2)) {
         discounted = (Boolean) stateMap.get(2);
      }
      if (stateMap.containsKey(3)) {
         editable = (Boolean) stateMap.get(3);
      }
   }

   public abstract Map<Integer, ? extends Serializable> extraStateMap();

   public abstract void applyExtraState(Map<Integer, ? extends Serializable> map);

   public boolean enabled;
   public boolean editable;
   public boolean discounted;
   public boolean inclusive;

   /**
    * Parameter order differs from key order: editable is the second argument but is saved under
    * key 3, and inclusive is last but is saved under key 1.
    */
   public FlagState(boolean enabled, boolean editable, boolean discounted, boolean inclusive) {
      this.enabled = enabled;
      this.editable = editable;
      this.discounted = discounted;
      this.inclusive = inclusive;
   }
}
