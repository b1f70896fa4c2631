/*
 * Wraps a TimeZone for display only: toStateMap returns null and restoring does nothing, so the
 * zone is not carried through the state map. toString reports the zone ID, or a not-set message
 * when the zone is null.
 */
package app.settings.flags;

import app.state.Persistable;

import java.io.Serializable;
import java.util.Map;
import java.util.TimeZone;

public final class TimeZoneAdjustment implements Persistable {

	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		return null;
	}

	@Override
	public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {

	}

	@Override
	public String toString() {
		return (timeZone != null) ? "ProcessorTimeStampAdjustment: " + timeZone.getID() : "ProcessorTimeStampAdjustment is not set";
	}

	public TimeZone timeZone;

	public TimeZoneAdjustment(final TimeZone timeZone) {
		this.timeZone = timeZone;
	}
}
