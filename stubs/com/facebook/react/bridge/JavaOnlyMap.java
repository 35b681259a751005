package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Stand-in for React Native's JavaOnlyMap: a WritableMap held in Java, with no native side.
 */
public class JavaOnlyMap implements WritableMap {

    private final HashMap<String, Object> mBackingMap = new HashMap<>();

    @Override
    public String getString(String name) {
        return (String) mBackingMap.get(name);
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public String toString() {
        return mBackingMap.toString();
    }
}
