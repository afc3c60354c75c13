// Stand-in for the Weex engine's log levels, each with its android.util.Log priority.
package com.taobao.weex.utils;

import android.util.Log;

public enum LogLevel {
    DEBUG(Log.DEBUG);

    public final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
