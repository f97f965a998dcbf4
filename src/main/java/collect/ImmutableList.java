/*
 * Provides a read-only random-access list whose subclasses supply size() and get(index);
 * iteration, search, sub-lists, equality and hashing are all built on those two calls. add,
 * addAll, set and remove by index all throw UnsupportedOperationException. Iterators come from
 * listIterator(int), which hands empty lists the shared EMPTY_ITERATOR and all others a new Itr at
 * the requested position.
 */
package collect;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import javax.annotation.CheckForNull;

import base.Preconditions;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
    /**
     * One iterator at position 0 over RegularImmutableList.EMPTY, shared by every empty list
     * instead of creating a new Itr each time.
     */
    public static final UnmodifiableListIterator EMPTY_ITERATOR = new Itr(RegularImmutableList.EMPTY, 0);

    @Override
    public int copyIntoArray(Object[] destination, int offset) {
        // Writes elements into destination starting at offset and returns the next free slot; size
        // 3 at offset 2 fills slots 2 to 4 and returns 5. The caller must supply room for size
        // elements.
        int size = this.size();

        for (int index = 0; index < size; ++index) {
            destination[offset + index] = this.get(index);
        }

        return offset + size;
    }

    @Override
    public final Iterator iterator() {
        return this.listIterator(0);
    }

    @Override
    public final ListIterator listIterator() {
        return this.listIterator(0);
    }

    @Override
    public final UnmodifiableListIterator listIterator(int index) {
        Preconditions.checkPositionIndex(index, this.size(), "index");
        return this.isEmpty() ? ImmutableList.EMPTY_ITERATOR : new Itr(this, index);
    }

    @Override
    @Deprecated
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean addAll(int index, Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(@CheckForNull Object object) {
        return this.indexOf(object) >= 0;
    }

    @Override
    public final int indexOf(@CheckForNull Object object) {
        // A null argument returns -1 at once, so contains(null) is false; elements are compared
        // with the argument's equals.
        if (object == null) {
            return -1;
        }
        int size = this.size();
        for (int index = 0; index < size; ++index) {
            if (object.equals(this.get(index))) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(@CheckForNull Object object) {
        if (object == null) {
            return -1;
        }
        // Scans from the end so that the highest matching index is found first.
        for (int index = this.size() - 1; index >= 0; --index) {
            if (object.equals(this.get(index))) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.size());
        // The whole range returns this list and an empty range returns EMPTY; otherwise a SubList
        // view of length elements is made, so subList(1, 4) gives SubList(this, 1, 3).
        int length = toIndex - fromIndex;
        if (length == this.size()) {
            return this;
        } else {
            return length == 0 ? RegularImmutableList.EMPTY : new SubList(this, fromIndex, length);
        }
    }


    @Override
    public final boolean equals(@CheckForNull Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof List)) {
            return false;
        } else {
            List other = (List) object;
            int size = this.size();
            if (size != other.size()) {
                return false;
            } else {
                // Random-access lists are compared index by index; other lists are walked with
                // both iterators in step.
                if (other instanceof RandomAccess) {
                    for (int index = 0; index < size; ++index) {
                        if (!Helpers.equal(this.get(index), other.get(index))) {
                            return false;
                        }
                    }

                    return true;
                } else {
                    Iterator iterator = this.iterator();
                    Iterator otherIterator = other.iterator();

                    // The loop returns true only when both iterators run out together, and false
                    // as soon as the other one runs out first or a pair of elements differs.
                    do {
                        if (!iterator.hasNext()) {
                            if (otherIterator.hasNext()) {
                                return false;
                            }

                            return true;
                        }
                    } while (otherIterator.hasNext() && Helpers.equal(iterator.next(), otherIterator.next()));

                    return false;
                }
            }
        }
    }

    @Override
    public final int hashCode() {
        // Starts at 1 and folds in 31 * hash + element hash, the formula java.util.List specifies,
        // so equal lists of other types hash alike; [a, b] gives 31 * (31 + a) + b.
        int hash = 1;
        int size = this.size();

        for (int index = 0; index < size; ++index) {
            hash = 31 * hash + this.get(index).hashCode();
        }

        return hash;
    }
}
