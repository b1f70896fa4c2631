/*
 * Holds three processor strings and converts them to and from a Persistable state map keyed 0, 1
 * and 2.
 */
package app.terminal.config;

import app.state.Persistable;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class TransactionProcessorConfig implements Persistable {

    public String processorId;
    public String processorHost;
    public String processorKey;

    public TransactionProcessorConfig(String processorId, String processorHost, String processorKey) {
        this.processorId = processorId;
        this.processorHost = processorHost;
        this.processorKey = processorKey;
    }

    @Override
    public Map<Integer, ? extends Serializable> toStateMap() {
        // Key 0 is processorId, 1 is processorHost and 2 is processorKey; fromStateMap reads back
        // the same numbers.
        final Map<Integer, Serializable> state = new HashMap<>(3);
        state.put(0, processorId);
        state.put(1, processorHost);
        state.put(2, processorKey);
        return state;
    }

    @Override
    public void fromStateMap(Map<Integer, ? extends Serializable> state) {
        // A missing key leaves its field unchanged, so a partial map updates only what it
        // contains, and a non-String value throws ClassCastException.
        if ( state.containsKey(0) ) {
            this.processorId = (String) state.get(0);
        }

        if ( state.containsKey(1) ) {
            this.processorHost = (String) state.get(1);
        }

        if ( state.containsKey(2) ) {
            this.processorKey = (String) state.get(2);
        }
    }
}
