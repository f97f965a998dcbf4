/*
 * Declares an empty public subclass that adds no members of its own.
 */
package text;

import q4.d_2;

public class StringBase extends d_2 {}
