/*
 * Groups which source supplies timestamps, which source supplies the timezone, and an optional
 * TimeZone object. toStateMap returns null rather than an empty map, and fromStateMap ignores its
 * input, so these fields keep their constructor values unless assigned directly. toString reports
 * both options and, when a TimeZone is set, its ID.
 */
package app.settings.flags;

import app.state.Persistable;
import java.io.Serializable;
import java.util.Map;
import java.util.TimeZone;

/**
 * Class containing timestamp configuration
 */
public final class TimestampConfig implements Persistable
{
    
    public TimestampOption timestampOption;
    public TimezoneOption timezoneOption;
    /**
     * May be null; toString then leaves out the zone part.
     */
    public TimeZone timezone;
    
    /**
     * Possible configurable timestamp times
     */
    public enum TimestampOption
    {
        DEVICE,
        PROCESSOR,
        MCM
    }
    
    /**
     * Possible configurable timezones
     */
    public enum TimezoneOption
    {
        LOCAL,
        DEVICE,
        PROCESSOR,
        MCM,
        ABSOLUTE
    }
    
    public TimestampConfig(TimestampOption timestampOption, TimezoneOption timezoneOption, TimeZone timezone) {
        this.timestampOption = timestampOption;
        this.timezoneOption = timezoneOption;
        this.timezone = timezone;
    }
    
    // Not persisted through a state map
    @Override
    public Map<Integer, ? extends Serializable> toStateMap() {
        return null;
    }
    
    @Override
    public void fromStateMap(Map<Integer, ? extends Serializable> state) {
    
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("timestampOption: ").append(timestampOption);
        sb.append(" timezoneOption: ").append(timezoneOption);
        if(timezone != null) {
            // For example, a config set to DEVICE and ABSOLUTE with zone UTC prints
            // "timestampOption: DEVICE timezoneOption: ABSOLUTE timestampAdjustment: UTC".
            sb.append(" timestampAdjustment: ").append(timezone.getID());
        }
        return sb.toString();
    }
}
