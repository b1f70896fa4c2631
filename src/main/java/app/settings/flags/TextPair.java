/*
 * Persists two strings under keys 0 and 1; restoring overwrites each only when its key exists.
 */
package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TextPair implements Persistable {
	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		Map<Integer, Serializable> map = new HashMap<>(2);
		map.put(0, primaryText);
		map.put(1, secondaryText);
		return map;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			// The fields are references, so a stored null is taken as is, and only a value of
			// another type makes the cast throw.
			primaryText = (String) stateMap.get(0);
		}
		if (stateMap.containsKey(1)) {
			secondaryText = (String) stateMap.get(1);
		}
	}

	public String primaryText;
	public String secondaryText;

   public TextPair(final String primaryText, final String secondaryText) {
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
   }
}
