// Stand-in for the Weex engine's module registry: it keeps JS name -> module class for the host.
package com.taobao.weex;

import com.taobao.weex.common.WXException;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    private static final Map<String, Class<? extends DestroyableModule>> modules = new HashMap<>();

    public static boolean registerModule(String moduleName, Class<? extends DestroyableModule> moduleClass)
            throws WXException {
        if (moduleName == null || moduleName.isEmpty()) {
            throw new WXException("module name is empty");
        }
        modules.put(moduleName, moduleClass);
        return true;
    }

    /** The module class the host creates for a page that requires moduleName, or null. */
    public static Class<? extends DestroyableModule> getModule(String moduleName) {
        return modules.get(moduleName);
    }

    /** A module the engine creates per page; the engine sets its page and calls destroy when the page closes. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
