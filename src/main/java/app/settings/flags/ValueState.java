/*
 * Holds a MerchantInfo on top of FlagState, built enabled and editable but neither discounted nor
 * inclusive. The value goes into the extra-state map under key 0 and is cast back on restore; the
 * put only compiles because MerchantInfo is Serializable.
 */
package app.settings.flags;

import app.roam.model.MerchantInfo;
import app.state.FlagState;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ValueState extends FlagState {

	@Override
	public Map<Integer, ? extends Serializable> extraStateMap() {
		Map<Integer, Serializable> stateMap = new HashMap<>();
		stateMap.put(0, value);
		return stateMap;
	}

	@Override
	public void applyExtraState(Map<Integer, ? extends Serializable> stateMap) {
		if (stateMap.containsKey(0)) {
			value = (MerchantInfo) stateMap.get(0);
		}
	}

	public MerchantInfo getValue() {
		return value;
	}

	public MerchantInfo value;
	public ValueState(MerchantInfo value) {
		super(true, true, false, false);
		this.value = value;
	}
}
