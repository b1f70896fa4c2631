/*
 * Persists one readOnly boolean under key 0, and unlike a plain unboxing cast, restoring turns a
 * stored null into false instead of throwing.
 */
package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ReadOnlyFlag implements Persistable {
	public ReadOnlyFlag(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		Map<Integer, Serializable> map = new HashMap<>(1);
		map.put(0, readOnly);
		return map;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			Serializable objectSrc = stateMap.get(0);
			// A missing key keeps the current value; a present key holding null clears it to
			// false.
			readOnly = (objectSrc != null) ? (Boolean) objectSrc : false;
		}
	}

	public boolean readOnly;
}
