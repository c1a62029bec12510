// Stand-in for Google Play Games (play-services-games), which is not served here: a loaded value,
// which may be null.

package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;

    public AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
