/*
 * Stand-in for the Application of the sibling app com.pelsavio.tmmssandbox, which is another
 * program. It logs and records each lifecycle callback that SandboxApplication64 hands on.
 */
package com.pelsavio.tmmssandbox;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SiblingApplication extends Application {

    static final String TAG = "SiblingApplication";

    /** The callbacks received, oldest first, such as "onCreate com.pelsavio.tmmssandbox64". */
    public static final List<String> calls = new ArrayList<String>();

    private static void record(String call) {
        Log.i(TAG, call);
        calls.add(call);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        record("onCreate " + getPackageName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        record("onConfigurationChanged " + newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        record("onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        record("onTrimMemory " + level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        record("onTerminate");
    }
}
