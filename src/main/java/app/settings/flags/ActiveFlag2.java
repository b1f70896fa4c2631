/*
 * Holds two booleans: the constructor sets only initial, while active starts false and changes
 * only through setActive or direct assignment.
 */
package app.settings.flags;

@SuppressWarnings("unused")
public final class ActiveFlag2
{
    
    public boolean active;
    public boolean initial;
    
    public ActiveFlag2(boolean enabled) {
        initial = enabled;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
}
