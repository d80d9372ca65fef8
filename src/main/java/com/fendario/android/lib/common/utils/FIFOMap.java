package com.fendario.android.lib.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries and drops the oldest inserted one when full.
 */
public class FIFOMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int mMaxSize;

    public FIFOMap(int maxSize) {
        super();
        mMaxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mMaxSize;
    }
}
