/*
 * Holds one public flag, set by the constructor and returned by isPairingRequested.
 */
package app.settings.peripherals;

public class PairingStateImpl implements ReaderStatusSource {

    public PairingStateImpl (final boolean done) { this.done=done; }

    @Override public boolean isPairingRequested() { return done; }

    public boolean done;

}
