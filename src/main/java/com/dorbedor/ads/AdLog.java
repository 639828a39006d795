/*
 * Writes SDK messages to Android's info log under one fixed tag.
 */
package com.dorbedor.ads;

import android.util.Log;

public class AdLog {
    public static void log(String msg) {
        Log.i("CustomSdk", msg);
    }
}
