/*
 * Registers the pusher module with Weex under the JS name yk-txlivepusher when the application is
 * created; a registration failure is printed and otherwise ignored.
 */
package com.yk.txpusher;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class TXLivePusherProxy implements AppHookProxy {


    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("yk-txlivepusher",TXLivePusherModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }


}
