package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Stand-in for React Native's JavaOnlyMap: a WritableMap held in Java, with no native side.
 */
public class JavaOnlyMap implements WritableMap {

    private final HashMap<String, Object> mBackingMap = new HashMap<>();

    @Override
    public boolean hasKey(String name) {
        return mBackingMap.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) mBackingMap.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(mBackingMap);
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
