/*
 * Application class holding only a static flag, which starts as true again in each new process.
 */
package com.pelrovik.vpn;

import android.app.Application;

public final class ApexApp extends Application {
    // True until the first MainActivity of this process reads and clears it.
    public static boolean coldStart = true;
}
