/*
 * Provides a read-only map over a RegularImmutableMap's keysAndValues array and size. The key,
 * value and entry views are created on first request, cached in transient fields and then reused;
 * after deserialization those fields are null, so the views are rebuilt on demand. Equality,
 * hashing and toString all go through entrySet, and clear, put, putAll and remove throw
 * UnsupportedOperationException.
 */
package collect;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

public abstract class ImmutableMap implements Map, Serializable {
    @CheckForNull
    public transient ImmutableSet cachedKeySet;
    @CheckForNull
    public transient ImmutableCollection cachedValues;
    @CheckForNull
    public transient ImmutableSet cachedEntrySet;

    @Override
    public final ImmutableCollection values() {
        ImmutableCollection values = this.cachedValues;
        if (values == null) {
            RegularImmutableMap map = (RegularImmutableMap) this;
            // The values view reads the shared array from offset 1, while the key view below uses
            // offset 0 on the same array.
            return this.cachedValues = new Values(map.keysAndValues, 1, map.size);
        } else {
            return values;
        }
    }

    @Override
    public final ImmutableSet entrySet() {
        ImmutableSet entrySet = this.cachedEntrySet;
        if (entrySet == null) {
            RegularImmutableMap map = (RegularImmutableMap) this;
            return this.cachedEntrySet = new EntrySet(map, map.keysAndValues, map.size);
        } else {
            return entrySet;
        }
    }

    @Override
    public final Set keySet() {
        ImmutableSet keySet = this.cachedKeySet;
        if (keySet == null) {
            RegularImmutableMap map = (RegularImmutableMap) this;
            // The keys form a Values sequence, which is wrapped in a KeySet tied back to this map.
            Values keys = new Values(map.keysAndValues, 0, map.size);
            return this.cachedKeySet = new KeySet(map, keys);
        } else {
            return keySet;
        }
    }

    @Override
    @Deprecated
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean containsKey(@CheckForNull Object key) {
        // Presence is judged by get returning non-null, so get must return null for every missing
        // key.
        return this.get(key) != null;
    }

    @Override
    public final boolean containsValue(@CheckForNull Object value) {
        return this.values().contains(value);
    }

    @Override
    @CheckForNull
    public final Object getOrDefault(@CheckForNull Object key, @CheckForNull Object defaultValue) {
        Object value = this.get(key);
        // defaultValue is used only when get returns null.
        return value != null ? value : defaultValue;
    }

    @Override
    public final boolean isEmpty() {
        RegularImmutableMap map = (RegularImmutableMap) this;
        return map.size() == 0;
    }

    @Override
    @Deprecated
    @CheckForNull
    public final Object put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void putAll(Map map) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    @CheckForNull
    public final Object remove(@CheckForNull Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean equals(@CheckForNull Object object) {
        if (this == object) {
            return true;
        } else if (object instanceof Map) {
            Map other = (Map) object;
            // Two maps are equal when their entry sets are equal, so any Map holding the same
            // pairs matches, whatever its type.
            return ((Map) this).entrySet().equals(other.entrySet());
        } else {
            return false;
        }
    }

    @Override
    @CheckForNull
    public abstract Object get(@CheckForNull Object key);

    @Override
    public final int hashCode() {
        // Hashes the entry set with Helpers.setHash, the same helper that ImmutableSet.hashCode
        // uses.
        return Helpers.setHash(this.entrySet());
    }

    @Override
    public final String toString() {
        int size = ((RegularImmutableMap) this).size();
        if (size < 0) {
            throw new IllegalArgumentException("size cannot be negative but was: " + size);
        } else {
            // Reserves about 8 characters per entry, computed as a long and capped at 1073741824
            // so the int cast cannot overflow; 3 entries reserve 24.
            StringBuilder builder = new StringBuilder((int) Math.min((long) size * 8L, 1073741824L));
            builder.append('{');
            boolean first = true;
            Iterator iterator = ((Map) this).entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // The first entry gets no separator, so two entries print as {a=1, b=2}.
                if (!first) {
                    builder.append(", ");
                }

                first = false;
                builder.append(entry.getKey());
                builder.append('=');
                builder.append(entry.getValue());
            }

            builder.append('}');
            return builder.toString();
        }
    }
}
