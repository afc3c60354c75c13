// Stand-in for the Weex engine's checked exception, thrown when a module cannot be registered.
package com.taobao.weex.common;

public class WXException extends Exception {

    public WXException(String message) {
        super(message);
    }
}
