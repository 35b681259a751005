package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PackageList that React Native's autolinking writes at build time. No autolinked
 * package is known here, so the list starts empty and the application adds its own.
 */
public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
