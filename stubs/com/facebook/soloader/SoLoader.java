package com.facebook.soloader;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for SoLoader: the served SoLoader's init fails on this JVM (the application has no
 * native library folder here), and no React Native native library is loaded through it.
 */
public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
        Log.d("SoLoader", "init: no native libraries to load here");
    }
}
