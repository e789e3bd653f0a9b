// Stand-in for Google Play services (not served): an object that can give a copy that stays valid after its buffer is gone.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();
}
