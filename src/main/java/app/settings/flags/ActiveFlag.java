/*
 * Persists one boolean, active, under key 0 of the state map; restoring leaves the field unchanged
 * when key 0 is absent.
 */
package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ActiveFlag implements Persistable {
	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		Map<Integer, Serializable> map = new HashMap<>(1);
		map.put(0, active);
		return map;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			// A stored null would throw here when it is unboxed into the primitive field.
			active = (Boolean) stateMap.get(0);
		}
	}

	public boolean active;

	public ActiveFlag(boolean active) {
		this.active = active;
	}
}
