/*
 * Turns each pusher report into a JSON reply. onPushEvent also adds the event number, and
 * onNetStatus adds nothing more. Both copy their Bundle into a nested param object. Both send
 * through invokeAndKeepAlive, so the same callback stays open for every later report.
 */
package com.yk.txpusher;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.rtmp.ITXLivePushListener;

/**
 * Forwards what the pusher reports to the callback that load kept alive, with code 0 and the
 * report's name as msg.
 */
public class TXLivePushListener implements ITXLivePushListener {

    private final JSCallback mCallback;

    public TXLivePushListener(JSCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onPushEvent(int event, Bundle param) {
        JSONObject objr = new JSONObject();
        objr.put("code",0);
        objr.put("msg","onPushEvent");
        objr.put("event",event);
        objr.put("param",toJSON(param));
        mCallback.invokeAndKeepAlive(objr);
    }

    @Override
    public void onNetStatus(Bundle status) {
        JSONObject objr = new JSONObject();
        objr.put("code",0);
        objr.put("msg","onNetStatus");
        objr.put("param",toJSON(status));
        mCallback.invokeAndKeepAlive(objr);
    }

    private static JSONObject toJSON(Bundle bundle) {
        JSONObject obj = new JSONObject();
        // Copies each key with the value Bundle.get returns. For example, EVT_MSG "push begun:
        // URL" becomes {"EVT_MSG":"push begun: URL"}, and an empty Bundle gives {}.
        for (String key : bundle.keySet()) {
            obj.put(key, bundle.get(key));
        }
        return obj;
    }
}
