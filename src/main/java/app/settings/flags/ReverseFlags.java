/*
 * Persists two booleans, enabled under key 0 and visible under key 1; restoring updates each only
 * when its key is present, so a partial map keeps the other value.
 */
package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ReverseFlags implements Persistable {

	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		Map<Integer, Serializable> map = new HashMap<>(2);
		map.put(0, enabled);
		map.put(1, visible);
		return map;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			// A stored null under either key throws on unboxing into the primitive field.
			enabled = (Boolean) stateMap.get(0);
		}
		if (stateMap.containsKey(1)) {
			visible = (Boolean) stateMap.get(1);
		}
	}

	public boolean enabled;
	public boolean visible;

	public ReverseFlags(boolean enabled, boolean visible) {
		this.enabled = enabled;
		this.visible = visible;
	}
}
