// Stand-in for Google Play services' Freezable (com.google.android.gms.common.data):
// an object that can give an immutable copy of itself.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();

    boolean isDataValid();
}
