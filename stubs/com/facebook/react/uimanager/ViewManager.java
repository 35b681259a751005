package com.facebook.react.uimanager;

/**
 * Stand-in for React Native's ViewManager; the app registers none.
 */
public abstract class ViewManager {
}
