package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Stand-in for React Native's ReadableMap: the getters JavaScript's side reads a map with.
 */
public interface ReadableMap {

    boolean hasKey(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
