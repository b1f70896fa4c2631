/*
 * Persists one boolean, hidden, under key 0 of the state map; restoring leaves the field unchanged
 * when key 0 is absent.
 */
package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class HiddenFlag implements Persistable {
	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		Map<Integer, Serializable> map = new HashMap<>(1);
		map.put(0, hidden);
		return map;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			// A stored null would throw here when it is unboxed into the primitive field.
			hidden = (Boolean) stateMap.get(0);
		}
	}

	public boolean hidden;

	public HiddenFlag(boolean hidden) {
		this.hidden = hidden;
	}
}
