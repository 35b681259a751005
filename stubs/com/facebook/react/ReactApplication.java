package com.facebook.react;

/**
 * Stand-in for React Native's ReactApplication (the JavaScript host is not rebuilt here): the
 * application hands its ReactNativeHost to the host.
 */
public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
