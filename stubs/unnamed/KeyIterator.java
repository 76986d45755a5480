package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for an array map's key iterator; remove drops the key last returned.
 */
public final class KeyIterator implements Iterator {
    public final HashMapBase map;
    public final int kind;
    public int index;
    public boolean canRemove;

    public KeyIterator(HashMapBase map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return index < map.size;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        canRemove = true;
        // The kind is never read, so keys come back whatever it holds.
        return map.keyAt(index++);
    }

    @Override
    public void remove() {
        if (!canRemove) throw new IllegalStateException();
        map.removeAt(--index);
        canRemove = false;
    }
}
