/*
 * Offers a static Flipper setup entry point that ignores its context and React instance manager.
 */
package com.talvetix.KIROAM;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {

    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
        // no-op
    }
}
