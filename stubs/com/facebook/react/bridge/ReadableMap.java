package com.facebook.react.bridge;

/**
 * Stand-in for React Native's ReadableMap: the getter JavaScript's side reads a map's strings with.
 */
public interface ReadableMap {

    String getString(String name);
}
