// Stand-in for the Weex engine's callback to JS; the host hands an implementation to each call.
package com.taobao.weex.bridge;

public interface JSCallback {

    /** Answers JS once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers JS and keeps the callback alive for later answers. */
    void invokeAndKeepAlive(Object data);
}
