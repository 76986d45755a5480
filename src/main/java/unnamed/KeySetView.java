/*
 * Presents the keys of a HashMapBase as a java.util.Set backed by the map's index-based storage.
 * Reads, removals and clear go straight to the map, while add and addAll throw because a key
 * cannot be added without a value. Iteration walks the same map through KeyIterator.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class KeySetView implements Set {
    public final HashMapBase map;

    public KeySetView(final HashMapBase map) {
        this.map = map;
    }

    @Override
    public final boolean add(final Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(final Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(final Object o) {
        return this.map.containsKey(o);
    }

    @Override
    public final boolean containsAll(final Collection collection) {
        return this.map.containsAll(collection);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Set) {
            final Set set = (Set) o;
            try {
                // Equal to any Set of the same size whose elements are all keys here. A set that
                // throws NullPointerException or ClassCastException during the check counts as
                // unequal.
                if (map.size == set.size() && map.containsAll(set)) {
                    return true;
                }
            } catch (NullPointerException | ClassCastException ex) {
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Sums the key hash codes with null counted as 0, the hash the Set contract defines, so
        // the result matches any equal Set.
        int hash = 0;
        int keyHash;
        for (int i = map.size - 1; i >= 0; --i, hash += keyHash) {
            final Object key = map.keyAt(i);
            if (key == null) {
                keyHash = 0;
            } else {
                keyHash = key.hashCode();
            }
        }
        return hash;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new KeyIterator(this.map, 0);
    }

    @Override
    public final boolean remove(final Object o) {
        final int index = map.indexOf(o);
        if (index >= 0) {
            map.removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(final Collection collection) {
        final int size = map.size;
        final Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            map.removeKey(iterator.next());
        }
        // True only if at least one key was removed, judged by the change in size.
        return size != map.size;
    }

    @Override
    public final boolean retainAll(final Collection collection) {
        final int size = map.size;
        // Walks from the last index down, so the indices still to visit stay below any position
        // just removed.
        for (int i = size - 1; i >= 0; --i) {
            if (!collection.contains(map.keyAt(i))) {
                map.removeAt(i);
            }
        }
        return size != map.size;
    }

    @Override
    public final int size() {
        return this.map.size;
    }

    @Override
    public final Object[] toArray(final Object[] array) {
        int size = map.size;
        Object[] result;
        // An array that is too small is replaced by a new one of the same component type. A larger
        // array gets null right after the last key; for example, two keys in a length-5 array set
        // result[2] to null.
        if (array.length < size) {
            result = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        } else {
            result = array;
        }
        for (int i = 0; i < size; ++i) {
            result[i] = map.keyAt(i);
        }
        if (result.length > size) {
            result[size] = null;
        }
        return result;
    }

    @Override
    public final Object[] toArray() {
        final int size = map.size;
        final Object[] array = new Object[size];
        for (int i = 0; i < size; ++i) {
            array[i] = map.keyAt(i);
        }
        return array;
    }
}
