// Stand-in for the uni-app host's start hook: the host calls onCreate of a plug-in's hooksClass at start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {

    void onCreate(Application application);
}
