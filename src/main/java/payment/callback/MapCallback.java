/*
 * Generic callback that receives one result map per call.
 */
package payment.callback;

import java.util.Map;

public interface MapCallback<K,V> {

    void onResponse(Map<K, V> result);
}
