/*
 * Holds a code string on top of the FlagState booleans, built enabled and editable but neither
 * discounted nor inclusive. The string travels in the separate extra-state map under key 0, and
 * buildOption wraps whatever string is current in a LanguageTag.
 */
package app.settings.flags;

import app.roam.model.LanguageTag;
import app.state.FlagState;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class CodeOptionState extends FlagState {

	@Override
	public void applyExtraState(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			this.code = (String) stateMap.get(0);
		}
	}

	@Override
	public Map<Integer, ? extends Serializable> extraStateMap() {
		Map<Integer, Serializable> map = new HashMap<>();
		map.put(0, code);
		return map;
	}

	public String code;
	public CodeOptionState(final String code) {
		super(true, true, false, false);
		this.code = code;
	}

	/**
	 * This form leaves code null until applyExtraState supplies one.
	 */
	public CodeOptionState() {
		super(true, true, false, false);
	}

	public LanguageTag buildOption() {
		return new LanguageTag(code);
	}
}
