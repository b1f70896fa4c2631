/*
 * Contract for saving an object's state as a map from small integer keys to serializable values
 * and restoring it from such a map.
 */
package app.state;

import java.io.Serializable;
import java.util.Map;

public interface Persistable extends Serializable {
   Map<Integer, ? extends Serializable> toStateMap();
   void fromStateMap(Map<Integer, ? extends Serializable> map);
}
