/*
 * Searches and rewrites strings with optional case-insensitive matching. The masked entry points
 * first apply their defaults. A case-sensitive search in a String then goes through String's own
 * methods. Anything else falls back to indexOfCharSequence or regionMatches, which compare
 * position by position, forwards or, when last is set, backwards.
 */
package text;

import java.util.Collection;
import java.util.Iterator;

/**
 * String helpers taking a {@code mask} argument: each set bit replaces the matching optional
 * parameter with its default value.
 */
public class StringUtilsKt extends TextBase {

  /**
   * Returns true for an empty sequence; otherwise it returns false as soon as one character at
   * index 0 to length minus 1 fails the l5.d_2.f test.
   */
  public static final boolean isBlank(CharSequence charSequence) {
    if (charSequence.length() != 0) {
      v5.a_2 indices = new v5.c_2(0, charSequence.length() - 1);
      boolean allWhitespace = true;
      if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
        Iterator iterator = indices.iterator();
        while (((v5.b_2) iterator).j) {
          int element = ((l5.p_2) iterator).a();
          if (!l5.d_2.f(charSequence.charAt(element))) {
            allWhitespace = false;
            break;
          }
        }
      }
      if (!allWhitespace) {
        return false;
      }
    }
    return true;
  }

  public static String replace(
      String source, String oldValue, String newValue, boolean ignoreCase, int mask) {
    // Mask bit 4 forces a case-sensitive match whatever ignoreCase says.
    final boolean caseInsensitive = ((4 & mask) != 0) ? false : ignoreCase;

    t.d_2.e(source, "<this>");

    int index = indexOfString(source, oldValue, 0, caseInsensitive);
    if (index < 0) {
      return source;
    }

    final int oldLength = oldValue.length();
    final int newLength = newValue.length();
    // Advancing by at least one keeps the search moving when oldValue is empty, since it then
    // matches at every position.
    int step = (oldLength >= 1 ? oldLength : 1);
    // A match means source is at least as long as oldValue, so this sum is negative only on int
    // overflow; it only sets the builder's starting capacity.
    final int capacity = source.length() + newLength - oldLength;
    if (!(capacity >= 0)) {
      throw new OutOfMemoryError();
    } else {
      StringBuilder stringBuilder = new StringBuilder(capacity);
      int start = 0;

      // Example: replacing X with Y in aXbX finds 1 then 3, appends a, Y, b, Y and then the empty
      // tail after index 4, giving aYbY.
      do {
        stringBuilder = stringBuilder.append(source, start, index).append(newValue);
        start = index + oldLength;
        // Only an empty oldValue can match at the end of source; stopping there keeps the next
        // search from starting past the end.
        if (index >= source.length()) {
          break;
        }
        index = indexOfString(source, oldValue, index + step, caseInsensitive);
      } while (index > 0);
      return stringBuilder.append(source, start, source.length()).toString();
    }
  }

  public static boolean startsWith(String source, String prefix, boolean ignoreCase, int mask) {
    // Mask bit 2 restores the default, a case-sensitive check.
    if (((2 & mask) != 0)) {
      ignoreCase = false;
    }
    t.d_2.e(source, "<this>");
    // The case-insensitive path compares the whole prefix at offset 0 through regionMatches.
    return !ignoreCase
        ? source.startsWith(prefix)
        : regionMatches(source, 0, prefix, 0, prefix.length(), ignoreCase);
  }

  public static boolean endsWith(String source, String suffix, boolean ignoreCase, int mask) {
    if (((2 & mask) != 0) ? true : !ignoreCase) {
      return source.endsWith(suffix);
    } else {
      // The offset is negative when suffix is longer than source, and String.regionMatches then
      // returns false.
      return regionMatches(
          source,
          source.length() - suffix.length(),
          suffix,
          0,
          suffix.length(),
          ignoreCase);
    }
  }

    public static int indexOfStringDefaults(final CharSequence source, final String string, final int startIndex, final boolean ignoreCase, final int mask) {
        // Mask bit 2 resets startIndex to 0 and bit 4 turns off ignoreCase.
        return indexOfString(source, string, (mask & 0x2) != 0x0 ? 0 : startIndex, (mask & 0x4) != 0x0 ? false : ignoreCase);
    }

    public static final int indexOfString(final CharSequence source, final String string, final int startIndex, final boolean ignoreCase) {
        t.d_2.e(source, "<this>");
        t.d_2.e(string, "string");
        // Only a case-sensitive search in a String uses String.indexOf. Every other case scans
        // forwards up to source.length(), with mask 16 forcing last to false.
        return (!ignoreCase && source instanceof String) ? ((String) source).indexOf(string, startIndex) : indexOfCharSequenceDefaults(source, string, startIndex, source.length(), ignoreCase, false, 16);
    }

    public static int indexOfCharSequenceDefaults(final CharSequence source, final CharSequence other, final int startIndex, final int endIndex, final boolean ignoreCase, final boolean last, final int mask) {
        return indexOfCharSequence(source, other, startIndex, endIndex, ignoreCase, (mask & 0x10) != 0x0 ? false : last);
    }

    /** Searches forwards, or backwards when {@code last} is set, for {@code other} in {@code source}. */
    public static final int indexOfCharSequence(final CharSequence source, final CharSequence other, final int startIndex, final int endIndex, final boolean ignoreCase, final boolean last) {
        // Forward ranges clamp startIndex up to 0 and endIndex down to the length, and endIndex
        // itself is checked. Backward ranges start at lastIndex at most and step by -1 down to
        // endIndex, clamped to at least 0.
        final v5.a_2 indices = !last ? new v5.c_2(((startIndex < 0) ? 0 : startIndex), ((endIndex > source.length()) ? source.length() : endIndex)) : new v5.a_2(((startIndex > lastIndex(source)) ? lastIndex(source) : startIndex), ((endIndex < 0) ? 0 : endIndex), -1);
        if (source instanceof String && other instanceof String) {
            int first = indices.h;
            int limit = indices.i;
            int step = indices.j;
            // The loop runs only when the range is non-empty in its direction, and it checks the
            // limit position before stopping.
            if ((step > 0 && first <= limit) || (step < 0 && limit <= first)) {
                while (true) {
                    // String.regionMatches returns false when the region runs past the end of
                    // source, so positions near the end fail instead of throwing.
                    if (regionMatches((String) other, 0, (String) source, first, other.length(), ignoreCase)) {
                        return first;
                    }
                    if (first == limit) {
                        break;
                    }
                    first += step;
                }
            }
        }
        else {
            int first = indices.h;
            int limit = indices.i;
            int step = indices.j;
            if ((step > 0 && first <= limit) || (step < 0 && limit <= first)) {
                while (true) {
                    final int length = other.length();
                    t.d_2.e(source, "other");
                    boolean matches = false;
                    // Out-of-range positions are rejected here before any charAt call.
                    if (first >= 0 && other.length() - length >= 0 && first <= source.length() - length) {
                        matches = true;
                        for (int i = 0; i < length; ++i) {
                            if (!l5.d_2.b(other.charAt(0 + i), source.charAt(i + first), ignoreCase)) {
                                matches = false;
                                break;
                            }
                        }
                    }
                    if (matches) {
                        return first;
                    }
                    if (first == limit) {
                        break;
                    }
                    first += step;
                }
            }
        }
        return -1;
    }

  public static final boolean regionMatches(
      String source,
      int thisOffset,
      String other,
      int otherOffset,
      int length,
      boolean ignoreCase) {
    t.d_2.e(source, "<this>");
    t.d_2.e(other, "other");

    return !ignoreCase
        ? source.regionMatches(thisOffset, other, otherOffset, length)
        : source.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
  }

    public static final int lastIndex(final CharSequence source) {
        t.d_2.e(source, "<this>");
        // Returns -1 for an empty sequence, so range checks against it fail.
        return (source.length() - 1);
    }

  public static int indexOfChar(
      CharSequence source, char c, int startIndex, boolean ignoreCase, int mask) {
    final char[] chars = new char[] {c};
    boolean defaultStart = (2 & mask) != 0;
    boolean defaultIgnoreCase = (4 & mask) != 0;

    if (defaultStart) startIndex = 0;
    if (defaultIgnoreCase) ignoreCase = false;

    // A case-sensitive search in a String goes straight to String.indexOf at the end; everything
    // else is a linear scan.
    if (ignoreCase || !(source instanceof String)) {
      if (!ignoreCase && source instanceof String) {
        char single = l5.e_2.l(chars);
        return ((String) source).indexOf(single, startIndex);
      }
      // A negative start becomes 0; a start past lastIndex returns -1 without scanning.
      if (startIndex < 0) startIndex = 0;

      int index = startIndex;

      int lastIndex = lastIndex(source);
      if (index <= lastIndex) {
        while (true) {
          char charValue = source.charAt(index);
          boolean matched = false;
          for (char element : chars) {
            if (l5.d_2.b(element, charValue, ignoreCase)) {
              matched = true;
              break;
            }
          }
          if (matched) return index;
          if (index == lastIndex) break;
          index++;
        }
      }

      return -1;
    }
    return ((String) source).indexOf(c, startIndex);
  }
}
