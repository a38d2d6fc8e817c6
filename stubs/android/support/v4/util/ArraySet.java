// Stand-in for the support library's ArraySet (r7 has none): a plain working Set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
