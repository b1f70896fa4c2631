/*
 * Pairs a CallbackType with a DataField and saves them under keys 0 and 1. Restoring casts each
 * stored value back to its type and keeps the current field whenever its key is missing, so a
 * partial map changes only what it contains.
 */
package app.settings.flags;

import app.roam.types.CallbackType;
import app.roam.types.DataField;
import app.state.Persistable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ComponentState implements Persistable {
	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		Map<Integer, Serializable> map = new HashMap<>(2);
		map.put(0, primary);
		map.put(1, secondary);
		return map;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			// The cast throws ClassCastException if key 0 holds a value of another type.
			primary = (CallbackType) stateMap.get(0);
		}
		if (stateMap.containsKey(1)) {
			secondary = (DataField) stateMap.get(1);
		}
	}

   public CallbackType primary;
   public DataField secondary;

   public ComponentState(final CallbackType primary, final DataField secondary) {
      this.primary = primary;
      this.secondary = secondary;
   }
}
