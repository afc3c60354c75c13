/*
 * Runs as a JUnit test under Robolectric, so the Android classes and the main looper are
 * simulated. The plug-in is started through the host hook interface. The module class is then
 * looked up in the engine registry that the hook filled, and bound to a fresh activity. Each call
 * line is dispatched by reflection with its own printing callback. The looper is advanced after
 * each line, so posted work such as pusher reports prints before the next call.
 */
package com.yk.txpusher;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.weex.AppHookProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: starts the plug-in as package.json names it, opens a page, creates the module
 * registered under yk-txlivepusher, and calls its JS methods from a calls file (-Dcalls=FILE), one
 * "method {json}" a line, printing each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8));
        String hooksClass = plugin.getJSONObject("_dp_nativeplugin").getJSONObject("android").getString("hooksClass");
        AppHookProxy hook = (AppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance();
        // The hook must run before getModule below, because the registry is filled at start;
        // otherwise getModule returns null.
        hook.onCreate(RuntimeEnvironment.getApplication());

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKEngine.DestroyableModule module =
                WXSDKEngine.getModule("yk-txlivepusher").getDeclaredConstructor().newInstance();
        // The module reaches its page through mWXSDKInstance, so this field must be set before any
        // call.
        module.mWXSDKInstance = new WXSDKInstance(page);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first run of whitespace into at most two parts. For example, 'load
            // {"p_w":100}' gives the method load and its JSON, and a bare name gets an empty
            // JSONObject.
            String[] call = line.split("\\s+", 2);
            Method method = module.getClass().getMethod(call[0], JSONObject.class, JSCallback.class);
            // Only @JSMethod methods can be called, as from JS; any other public method with the
            // same signature is refused.
            if (method.getAnnotation(JSMethod.class) == null) {
                throw new NoSuchMethodException(call[0] + " is not a @JSMethod");
            }
            method.invoke(module, call.length > 1 ? JSON.parseObject(call[1]) : new JSONObject(), reply(call[0]));
            // Moves the simulated main looper 100 ms forward, so callbacks that the call posted
            // run now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        module.destroy();
    }

    /**
     * "->" marks a one-time reply through invoke; "~>" marks a reply kept alive through
     * invokeAndKeepAlive, as load's pusher reports use.
     */
    private static JSCallback reply(final String method) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(method + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(method + " ~> " + data);
            }
        };
    }
}
