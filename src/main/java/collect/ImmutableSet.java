/*
 * Provides a read-only set whose equality is size plus containsAll, whose hash comes from
 * Helpers.setHash, and whose list view is built once and cached.
 */
package collect;

import java.util.Set;

import javax.annotation.CheckForNull;

public abstract class ImmutableSet extends ImmutableCollection implements Set {
    @CheckForNull
    public transient ImmutableList cachedAsList;

    public final ImmutableList asList() {
        ImmutableList list = this.cachedAsList;
        // The list view wraps this set as an EntrySet and is stored in cachedAsList for later
        // calls.
        return list != null ? list : (this.cachedAsList = new EntrySetAsList((EntrySet) this));
    }

    @Override
    public final boolean equals(@CheckForNull Object object) {
        if (object == this) {
            return true;
        } else if (object == this) {
            return true;
        } else if (object instanceof Set) {
            Set other = (Set) object;

            // If containsAll rejects a null or foreign-typed element, the sets count as not equal
            // instead of throwing.
            try {
                return this.size() != other.size() ? false : this.containsAll(other);
            } catch (NullPointerException e) {
                return false;
            } catch (ClassCastException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Helpers.setHash(this);
    }

}
