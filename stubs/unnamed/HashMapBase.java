package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Stand-in for an array map (like SimpleArrayMap): keys and values in insertion order in two
 * arrays, found by a linear search.
 */
public class HashMapBase {
    public Object[] keys = new Object[4];
    public Object[] values = new Object[4];
    public int size;

    /**
     * Keys match by equals alone; SimpleArrayMap compares hash codes first.
     */
    public int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(keys[i], key)) return i;
        }
        return -1;
    }

    public Object put(Object key, Object value) {
        int index = indexOf(key);
        if (index >= 0) {
            Object old = values[index];
            values[index] = value;
            return old;
        }
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size++] = value;
        return null;
    }

    public Object keyAt(int index) {
        return keys[index];
    }

    public Object removeAt(int index) {
        Object old = values[index];
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        keys[size] = null;
        values[size] = null;
        return old;
    }

    public Object removeKey(Object key) {
        int index = indexOf(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    public boolean containsAll(Collection<?> collection) {
        for (Object key : collection) {
            if (!containsKey(key)) return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        Arrays.fill(keys, null);
        Arrays.fill(values, null);
        size = 0;
    }

    public KeySetView keySet() {
        return new KeySetView(this);
    }
}
