/*
 * Debug-level Android logging under the fixed "NXPatcher" tag.
 */
package com.callalin.pub.bar;

import android.util.Log;

final class NXLog {
    private static final String TAG = "NXPatcher";

    private NXLog() {}

    static void d(String message) {
        Log.d(TAG, message);
    }
}
