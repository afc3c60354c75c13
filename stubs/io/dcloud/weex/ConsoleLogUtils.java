// Stand-in for the uni-app host's console log: writes to android.util.Log at the given level.
package io.dcloud.weex;

import android.util.Log;

import com.taobao.weex.utils.LogLevel;

public class ConsoleLogUtils {

    public static void consoleLog(String tag, String msg, LogLevel level) {
        Log.println(level.priority, tag, msg);
    }
}
