package app.settings.flags;

/**
 * Holds a flag's enabled status
 */
public final class FlagHolder
{
    
    public boolean enabled;
    
    /**
     * Sets only the starting value; callers may change enabled directly.
     */
    public FlagHolder(boolean flag) {
        enabled = flag;
    }
}
