package app.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CollectionHelper {

    /**
     * Starts a new list as a copy of base, stores it in map under key's name and returns it, so
     * entries added afterwards land in the stored list.
     */
    public static <T> List<T> putAndCreateList(Object key, Map<String, List<T>> map, List<T> base) {
        List<T> list = new ArrayList<>(base);
        map.put(key.toString(), list);
        return list;
    }
}
