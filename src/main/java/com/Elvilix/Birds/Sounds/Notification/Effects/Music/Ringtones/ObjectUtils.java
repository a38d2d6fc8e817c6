/*
 * Null-tolerant equality: two nulls are equal, and null never equals non-null.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
