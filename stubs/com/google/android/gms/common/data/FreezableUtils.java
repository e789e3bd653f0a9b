// Stand-in for Google Play services (not served): freezes every element of a buffer into a list.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    public static <T, E extends Freezable<T>> ArrayList<T> freezeIterable(Iterable<E> iterable) {
        ArrayList<T> frozen = new ArrayList<>();
        for (E e : iterable) {
            frozen.add(e.freeze());
        }
        return frozen;
    }
}
