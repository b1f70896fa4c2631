/*
 * Carries no state: it writes a null map, ignores any map handed back, and its constructor
 * discards the enabled argument.
 */
package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.Map;

public final class NullState implements Persistable {
	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		return null;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {

	}

	public NullState(final boolean enabled) {
	}
}
