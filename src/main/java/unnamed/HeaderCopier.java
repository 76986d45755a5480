/*
 * Passed to Map.forEach over a call's header map, turning every key and value into a String.
 */
package unnamed;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Copies each header into the map as text.
 */
public final class HeaderCopier implements BiConsumer<Object, Object> {
    public final Map<String, String> map;
    public final int kind;

    public HeaderCopier(Map<String, String> map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public void accept(Object key, Object value) {
        // String.valueOf turns a null into the text null and the number 5 into the text 5.
        map.put(String.valueOf(key), String.valueOf(value));
    }
}
