package com.facebook.react;

import android.app.Activity;

/**
 * Stand-in for React Native's ReactActivity: a plain activity, since no JavaScript runs here.
 */
public abstract class ReactActivity extends Activity {

    /**
     * The name of the JavaScript component that the screen shows.
     */
    protected String getMainComponentName() {
        return null;
    }
}
