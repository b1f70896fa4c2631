package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores visible in slot 0. On restore, a missing key leaves it unchanged, and a null value throws
 * on unboxing.
 */
public final class VisibleFlag implements Persistable {
	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		Map<Integer, Serializable> map = new HashMap<>(1);
		map.put(0, visible);
		return map;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			visible = (Boolean) stateMap.get(0);
		}
	}

	public boolean visible;

	public VisibleFlag(boolean visible) {
		this.visible = visible;
	}
}
