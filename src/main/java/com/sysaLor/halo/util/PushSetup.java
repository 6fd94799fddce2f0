package com.sysaLor.halo.util;

import android.app.Application;

/**
 * The push part of the application's start, run just before the push library takes off. The
 * push library here needs no configuration before take-off (it makes its own channel id), so
 * this only records that push set-up ran.
 */
public class PushSetup {

    public static void init(Application application) {
        AppLog.info("PushSetup", "push set-up for " + application.getPackageName());
    }
}
