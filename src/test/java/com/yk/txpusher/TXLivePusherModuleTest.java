/*
 * Checks the yk-txlivepusher module along the same path the host takes. Each test starts the
 * plug-in hook, opens a Robolectric activity, creates the registered module on it, and calls JS
 * methods by reflection. Replies are recorded in order as text with sorted keys. What reached the
 * pusher is read back from the stub pusher's log under the TXLivePusher tag, so the assertions
 * compare exact strings. The main looper is idled after every call, so posted pusher reports land
 * in the replies. Tests that need another page replace page and module, because helpers such as
 * decor read those fields.
 */
package com.yk.txpusher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TXLivePusherModuleTest {

    private static final String URL = "rtmp://localhost/live/a";
    /**
     * Written as ordered() prints replies, with keys sorted, so code comes before msg.
     */
    private static final String SUCCESS = "{\"code\":0,\"msg\":\"success\"}";
    private static final String NEED_LOAD = "{\"code\":-1,\"msg\":\"need load first\"}";

    /** Each reply as "method -> json" for invoke and "method ~> json" for invokeAndKeepAlive. */
    private final List<String> replies = new ArrayList<>();
    private Activity page;
    private WXSDKEngine.DestroyableModule module;

    @Before
    public void startPluginAndOpenPage() throws Exception {
        // The start hook must run first, so that open finds the module registered.
        new TXLivePusherProxy().onCreate(RuntimeEnvironment.getApplication());
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = open(page);
    }

    /**
     * Builds a new module instance from the registered class for every page. Passing a
     * non-Activity context lets a test check the no-Activity answer.
     */
    private static WXSDKEngine.DestroyableModule open(Context context) throws Exception {
        WXSDKEngine.DestroyableModule m = WXSDKEngine.getModule("yk-txlivepusher").getDeclaredConstructor().newInstance();
        m.mWXSDKInstance = new WXSDKInstance(context);
        return m;
    }

    /**
     * The method must answer before it returns, because the last recorded reply is taken as its
     * answer. That reply is read before idling, so reports posted later go into replies but not
     * into the return value.
     */
    private String call(String method, String json) throws Exception {
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                replies.add(method + " -> " + ordered(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                replies.add(method + " ~> " + ordered(data));
            }
        };
        module.getClass().getMethod(method, JSONObject.class, JSCallback.class).invoke(module, JSON.parseObject(json), callback);
        String reply = replies.get(replies.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return reply;
    }

    /**
     * A TreeMap makes the text stable: {"msg":"success","code":0} prints as
     * {"code":0,"msg":"success"}. Every reply must be a JSONObject, or the cast throws.
     */
    private static String ordered(Object data) {
        return JSON.toJSONString(new TreeMap<>((JSONObject) data));
    }

    /**
     * getMethods also includes inherited public methods. The loops that use this list don't depend
     * on its order.
     */
    private static List<String> jsMethods() {
        List<String> names = new ArrayList<>();
        for (Method m : TXLivePusherModule.class.getMethods()) {
            if (m.getAnnotation(JSMethod.class) != null) {
                names.add(m.getName());
            }
        }
        return names;
    }

    /**
     * Keeps the pusher's messages in the order they were logged.
     */
    private static List<String> pusherLog() {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TXLivePusher")) {
            log.add(item.msg);
        }
        return log;
    }

    private static String lastPusherLog() {
        List<String> log = pusherLog();
        return log.get(log.size() - 1);
    }

    /**
     * Order matters: pushing ends before the preview stops, and the preview is asked to clear its
     * last image.
     */
    private static void assertPushingAndPreviewStopped() {
        List<String> log = pusherLog();
        assertEquals(Arrays.asList("stopPusher", "stopCameraPreview true"), log.subList(log.size() - 2, log.size()));
    }

    /**
     * The preview is expected at index 1, after the child the activity setup already placed.
     */
    private ViewGroup decor() {
        return (ViewGroup) page.getWindow().getDecorView();
    }

    @Test
    public void hostStartRegistersModuleUnderItsJsName() {
        assertSame(TXLivePusherModule.class, WXSDKEngine.getModule("yk-txlivepusher"));
    }

    @Test
    public void checkpermissionAsksForAllFourWhenOneIsMissing() throws Exception {
        String[] all = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // copyOfRange(all, 1, 4) grants the last three, so only READ_EXTERNAL_STORAGE is missing.
        // The request must still list all four, with request code 1.
        shadowOf(page).grantPermissions(Arrays.copyOfRange(all, 1, 4));
        assertEquals("checkpermission -> " + SUCCESS, call("checkpermission", "{}"));
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(all, request.requestedPermissions);

        // A fresh activity with all four granted must not cause any request.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = open(page);
        shadowOf(page).grantPermissions(all);
        call("checkpermission", "{}");
        assertNull(shadowOf(page).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void loadPlacesPreviewAtDpAndPreviewsWithPortraitFrontCamera() throws Exception {
        // xhdpi has density 2, so every dp value doubles: left 10 becomes 20, top 20 becomes 40,
        // width 100 becomes 200 and height 200 becomes 400.
        assertEquals("load ~> " + SUCCESS, call("load", "{\"p_left\":10,\"p_top\":20,\"p_w\":100,\"p_h\":200}"));
        View preview = decor().getChildAt(1);
        assertTrue(preview instanceof TXCloudVideoView);
        assertEquals(40, preview.getTop());
        assertEquals(20, preview.getLeft());
        assertEquals(200, preview.getWidth());
        assertEquals(400, preview.getHeight());
        // Setup order: construction, then a config with home orientation 1 (portrait) and the
        // front camera, then video quality 3 with both adjustments on, then the preview at the
        // placed size.
        assertEquals(Arrays.asList("created", "setConfig homeOrientation=1 screenCaptureAutoRotate=false frontCamera=true",
                "setVideoQuality 3 true true", "startCameraPreview 200x400 at 20,40"), pusherLog());
    }

    @Test
    public void loadWithZeroSizeTakesWindowSizeAndLandscapeTurnsHome() throws Exception {
        // No p_w or p_h means a zero size, which must become the window's size.
        // isOritationLanscape true must give home orientation 0.
        call("load", "{\"isOritationLanscape\":true}");
        ViewGroup.LayoutParams params = decor().getChildAt(1).getLayoutParams();
        assertEquals(page.getWindow().getAttributes().width, params.width);
        assertEquals(page.getWindow().getAttributes().height, params.height);
        assertTrue(pusherLog().contains("setConfig homeOrientation=0 screenCaptureAutoRotate=false frontCamera=true"));
    }

    @Test
    public void secondLoadMovesSameViewAndReusesPusher() throws Exception {
        call("load", "{\"p_left\":10,\"p_top\":20,\"p_w\":100,\"p_h\":200}");
        View preview = decor().getChildAt(1);
        int children = decor().getChildCount();
        // p_top is omitted and must fall back to 0. At the default density of 1, dp equals px, so
        // 30, 0, 50 and 60 are read back.
        call("load", "{\"p_left\":30,\"p_w\":50,\"p_h\":60}");
        assertSame(preview, decor().getChildAt(1));
        assertEquals(children, decor().getChildCount());
        assertEquals(30, preview.getLeft());
        assertEquals(0, preview.getTop());
        assertEquals(50, preview.getWidth());
        assertEquals(60, preview.getHeight());
        // A single "created" across both loads shows that the pusher object is kept.
        assertEquals(1, pusherLog().stream().filter("created"::equals).count());
    }

    @Test
    public void startPushesToUrlAndPushEventsReachLoadCallback() throws Exception {
        call("load", "{}");
        assertEquals("start -> " + SUCCESS, call("start", "{\"push_url\":\"" + URL + "\"}"));
        assertEquals("startPusher " + URL, lastPusherLog());
        // Entries 0 and 1 are load's and start's own answers. The stub posts event 1002 and a
        // status report to load's kept callback, and these arrive while start's call idles the
        // looper.
        assertEquals(Arrays.asList(
                "load ~> {\"code\":0,\"event\":1002,\"msg\":\"onPushEvent\",\"param\":{\"EVT_MSG\":\"push begun: " + URL + "\"}}",
                "load ~> {\"code\":0,\"msg\":\"onNetStatus\",\"param\":{\"URL\":\"" + URL + "\"}}"),
                replies.subList(2, replies.size()));
    }

    @Test
    public void pusherControlsReachThePusherWithTheirValues() throws Exception {
        call("load", "{}");
        String[][] calls = {
                {"pause", "{}", "pausePusher"},
                {"resum", "{}", "resumePusher"},
                {"startscreencapture", "{}", "startScreenCapture"},
                {"stopscreencapture", "{}", "stopScreenCapture"},
                {"switchcamera", "{}", "switchCamera"},
                {"switchflash", "{\"flag\":true}", "turnOnFlashLight true"},
                {"setbeautyfilter", "{\"style\":1,\"beautyLevel\":5,\"whiteningLevel\":3,\"ruddyLevel\":2}",
                        "setBeautyFilter 1 5 3 2"},
                {"setvoicechangertype", "{\"type\":4}", "setVoiceChangerType 4"},
        };
        for (String[] c : calls) {
            assertEquals(c[0] + " -> " + SUCCESS, call(c[0], c[1]));
            assertEquals(c[0], c[2], lastPusherLog());
        }
    }

    @Test
    public void pusherCallsNeedLoadFirstBeforeLoadAndAfterStop() throws Exception {
        List<String> needPusher = jsMethods();
        // These three work without a pusher. Every other JS method must answer need load first,
        // both before any load and after stop has dropped the pusher.
        needPusher.removeAll(Arrays.asList("load", "unload", "checkpermission"));
        for (String method : needPusher) {
            assertEquals(method + " -> " + NEED_LOAD, call(method, "{}"));
        }
        // An empty log shows that refused calls neither create nor touch a pusher.
        assertTrue(pusherLog().isEmpty());
        call("load", "{}");
        assertEquals("stop -> " + SUCCESS, call("stop", "{}"));
        assertPushingAndPreviewStopped();
        for (String method : needPusher) {
            assertEquals(method + " -> " + NEED_LOAD, call(method, "{}"));
        }
    }

    @Test
    public void everyCallAnswersNoActivityOnAPageThatIsNotAnActivity() throws Exception {
        // The application context is not an Activity, so every JS method, checkpermission and
        // unload included, must answer code -9.
        module = open(RuntimeEnvironment.getApplication());
        for (String method : jsMethods()) {
            assertEquals(method + " -> {\"code\":-9,\"msg\":\"no Activity\"}", call(method, "{}"));
        }
    }

    @Test
    public void unloadStopsAndTakesPreviewOffThePageAndSucceedsWithNothingLoaded() throws Exception {
        int children = decor().getChildCount();
        // unload with nothing loaded still succeeds.
        assertEquals("unload -> " + SUCCESS, call("unload", "{}"));
        call("load", "{}");
        assertEquals("unload -> " + SUCCESS, call("unload", "{}"));
        // The child count is back to its value before load, so the preview view was removed.
        assertEquals(children, decor().getChildCount());
        assertPushingAndPreviewStopped();
        assertEquals("start -> " + NEED_LOAD, call("start", "{}"));
    }

    @Test
    public void destroyStopsPushingAndTakesPreviewOffThePage() throws Exception {
        int children = decor().getChildCount();
        call("load", "{}");
        // destroy, which the engine calls when the page closes, must clean up the same way unload
        // does.
        module.destroy();
        assertEquals(children, decor().getChildCount());
        assertPushingAndPreviewStopped();
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dip2pxAndPx2dipRoundHalfUpAndTruncateNegatives() {
        // hdpi has density 1.5. 15 dp is 22.5 px and is expected as 23. -10 dp is -15 px and is
        // expected as -14. 2.25 px is 1.5 dp and is expected as 2. -21 px is -14 dp and is
        // expected as -13. Each matches adding 0.5 and then truncating toward zero.
        Context context = RuntimeEnvironment.getApplication();
        // A null context is accepted for 0 and gives 0.
        assertEquals(0, TXLivePusherModule.dip2px(null, 0));
        assertEquals(23, TXLivePusherModule.dip2px(context, 15));
        assertEquals(-14, TXLivePusherModule.dip2px(context, -10));
        assertEquals(0, TXLivePusherModule.px2dip(null, 0));
        assertEquals(2, TXLivePusherModule.px2dip(context, 2.25f));
        assertEquals(-13, TXLivePusherModule.px2dip(context, -21));
    }
}
