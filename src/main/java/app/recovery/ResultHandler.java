package app.recovery;

import java.util.HashMap;

/**
 * Receives the outcome of a recovery request: the result map, or the error map.
 */
public abstract class ResultHandler {
    public abstract void onResult(HashMap<String, String> map);

    public abstract void onError(HashMap<String, String> map);
}
