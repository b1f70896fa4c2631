/*
 * Carries no state: toStateMap returns null rather than an empty map, and restoring ignores its
 * argument.
 */
package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.Map;

public final class EmptyState implements Persistable {
	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		return null;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {

	}
}
