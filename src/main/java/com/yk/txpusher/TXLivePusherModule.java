/*
 * Exposes a camera live pusher to Weex JavaScript as a module whose methods run on the UI thread
 * and reply through a callback. load must be called first: it places a video view over the
 * Activity's decor view, creates or reuses the pusher, configures it and starts the camera
 * preview. The other control methods act on that shared pusher and reply -1 until it exists.
 * unload and stop both tear the pusher down, but only unload and destroy detach the view. Sizes
 * from JS are in dp and are converted to pixels with dip2px.
 */
package com.yk.txpusher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.LogLevel;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

import io.dcloud.weex.ConsoleLogUtils;

/**
 * Weex module bridging TXLivePusher to JS. Every method answers through the callback with code 0
 * on success, -1 when no pusher exists yet, or -9 when the instance context is not an Activity;
 * start answers the pusher's own non-zero status with "start failed" when pushing does not start.
 */
public class TXLivePusherModule extends WXSDKEngine.DestroyableModule {

    //推流器
    private TXLivePusher mLivePusher = null;
    /**
     * Preview surface placed on the decor view. It is kept across stop so a later load reuses it,
     * and only unload clears it.
     */
    private TXCloudVideoView mCameraView = null;

    /**
     * Asks for all four permissions together when any one of them is missing, using request code
     * 1. It returns at once and neither waits for nor reads the user's answer.
     */
    private void checkPermission(Activity activity) {
                /*
                 * 动态权限申请
                 */
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
            ActivityCompat.requestPermissions( activity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                    }, 1);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Multiplies by screen density and adds 0.5 before the int cast, which rounds to the
        // nearest pixel: at density 2.75, 10dp gives 27.5 + 0.5 = 28. A zero input returns 0
        // early, and load relies on that to spot unset sizes.
        if(dpValue==0.0F)
            return 0;
        // Density is the display's pixels-per-dp factor and is read again on every call.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px: divides by density and rounds the same way, so 300px at density 3.0 gives
     * 100 + 0.5, cast to 100.
     */
    public static int px2dip(Context context, float pxValue) {
        if(pxValue==0.0F)
            return 0;
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 申请权限
     * @param param
     */
    @JSMethod(uiThread = true)
    public void checkpermission(JSONObject param, final JSCallback callback){
        // Replies success as soon as the request is issued, so code 0 does not mean the
        // permissions were granted.
        if(mWXSDKInstance.getContext() instanceof Activity) {
            Activity activityContext=(Activity)mWXSDKInstance.getContext();
            checkPermission(activityContext);
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);
        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }


    @JSMethod(uiThread = true)
    public void load(JSONObject param, final JSCallback callback) {
        // Logs each load call at debug level through the host console.
        ConsoleLogUtils.consoleLog("lite","load", LogLevel.DEBUG);
        if(mWXSDKInstance.getContext() instanceof Activity) {
            Activity activityContext=(Activity)mWXSDKInstance.getContext();

            // getIntValue yields 0 for an absent key. An omitted p_left or p_top therefore places
            // the view at the origin, and an omitted size triggers the fallbacks below.
            int position_left=dip2px(mWXSDKInstance.getContext(),param.getIntValue("p_left"));
            int position_top=dip2px(mWXSDKInstance.getContext(),param.getIntValue("p_top"));
            int position_width=dip2px(mWXSDKInstance.getContext(),param.getIntValue("p_w"));
            int position_height=dip2px(mWXSDKInstance.getContext(),param.getIntValue("p_h"));


            // 创建内嵌视频
            WindowManager.LayoutParams params_w = activityContext.getWindow().getAttributes();

            // A width of 0 falls back to the window's own layout width value; height below does
            // the same.
            if(position_width==0){
                position_width=params_w.width;
            }


            if(position_height==0){
                position_height=params_w.height;
            }

            // These RelativeLayout params carry the position as margins. They are set directly on
            // a new view and wrapped in FrameLayout params on a reused one.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    position_width, position_height);

            params.leftMargin = position_left;
            params.topMargin = position_top;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);


            //TXCloudVideoView
            if (mCameraView == null) {
                // The first load creates and attaches the view; later loads only resize the same
                // view, so the module holds at most one preview view.
                mCameraView=new TXCloudVideoView(mWXSDKInstance.getContext());
                mCameraView.setBackgroundColor(Color.TRANSPARENT);
                mCameraView.setVisibility(View.VISIBLE);

                FrameLayout rootContentView = (FrameLayout) activityContext.getWindow().getDecorView();
                mCameraView.setLayoutParams(params);
                // Index 1 inserts the view right after the decor view's first child.
                // ViewGroup.addView throws if that index is beyond the current child count.
                rootContentView.addView(mCameraView, 1);

            }else{

                // The parent is a FrameLayout: its own kind, as addView gave on the first load.
                mCameraView.setLayoutParams(new FrameLayout.LayoutParams(params));

            }

            // The pusher survives repeated loads. After unload or stop has cleared it, the next
            // load builds a new one.
            if (mLivePusher==null){

                mLivePusher = new TXLivePusher(mWXSDKInstance.getContext());

            }


            // 1. 初始化并配置TXLivePushConfig对象
            boolean isOritationLanscape=param.getBooleanValue("isOritationLanscape");

            // A fresh config is built on every load, so settings from an earlier load are
            // replaced, not merged.
            TXLivePushConfig livePushConfig = new TXLivePushConfig();
            // 主动设置Home键的方向，即肩负着是否自动旋转的功能（横屏为0，竖屏为1）
            livePushConfig.setHomeOrientation(isOritationLanscape? 0: 1);

            // 关闭录屏自动旋转
            livePushConfig.enableScreenCaptureAutoRotate(false);


            // 使用前置摄像头
            livePushConfig.setFrontCamera(true);

            mLivePusher.setConfig(livePushConfig);

            // 3. 进行预览
            mLivePusher.setVideoQuality(3, true, true);

            // The preview renders into mCameraView, which is why the view is created or resized
            // earlier in this method.
            mLivePusher.startCameraPreview(mCameraView);
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");

            //绑定
            mLivePusher.setPushListener(new TXLivePushListener(callback));
            // invokeAndKeepAlive keeps this callback usable after this first reply, so the push
            // listener built with it just above can still call it later. JS gets this success
            // object before anything the listener sends.
            callback.invokeAndKeepAlive(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }


    @JSMethod(uiThread = true)
    public void unload(JSONObject param, final JSCallback callback) {
        // Unlike stop, this also detaches and forgets the preview view, so the next load creates a
        // new one. Every step is guarded by a null check, so calling unload twice or before load
        // still replies success.
        if(mWXSDKInstance.getContext() instanceof Activity) {
            Activity activityContext=(Activity)mWXSDKInstance.getContext();

            // 3. 停止推流和预览
            if (mLivePusher!=null) {
                // The push is stopped before the preview. Clearing the field makes every control
                // method reply -1 until the next load.
                mLivePusher.stopPusher();
                mLivePusher.stopCameraPreview(true);
                mLivePusher = null;
            }


            if (mCameraView!=null){

                // removeVideoView is called on the view before the view is taken off the decor
                // view.
                FrameLayout rootContentView = (FrameLayout) activityContext.getWindow().getDecorView();
                //删除
                mCameraView.removeVideoView();
                //删除
                rootContentView.removeView(mCameraView);

                mCameraView = null;

            }
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }


    @JSMethod(uiThread = true)
    public void start(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {


            // start needs an existing pusher and, unlike load, never creates one.
            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;

            }
            //获取推流地址
            String push_url= param.getString("push_url");
            // push_url comes straight from the JS object and is null when the key is absent.
            // Whatever startPusher returns is passed to JS unchanged as the code.
            int ret=mLivePusher.startPusher(push_url);
            JSONObject objr = new JSONObject();
            objr.put("code",ret);
            objr.put("msg",ret==0?"success":"start failed");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }


    @JSMethod(uiThread = true)
    public void pause(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            // The pusher is left in place so resum can continue the same push.
            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }

            // 暂停推流
            mLivePusher.pausePusher();
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }

    @JSMethod(uiThread = true)
    public void resum(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            // resumePusher is called without checking whether pause ran first; any such state
            // check is left to the pusher.
            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }

            //恢复
            mLivePusher.resumePusher();
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }

    @JSMethod(uiThread = true)
    public void stop(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }

            // Stops the push and the preview and drops the pusher, but mCameraView stays attached
            // to the decor view. The next load takes the resize branch and reuses it.
            mLivePusher.stopPusher();
            mLivePusher.stopCameraPreview(true);

            mLivePusher=null;
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }

    @JSMethod(uiThread = true)
    public void startscreencapture(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            // Screen capture runs on the same pusher that load configured, including its setting
            // that disables automatic rotation of the capture.
            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }
            //开始录屏
            mLivePusher.startScreenCapture();
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }

    @JSMethod(uiThread = true)
    public void stopscreencapture(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            // Same guard as startscreencapture: without a prior load, nothing is stopped and -1 is
            // returned.
            if (mLivePusher==null){

                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }

            //停止录屏
            mLivePusher.stopScreenCapture();
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }

    @JSMethod(uiThread = true)
    public void switchcamera(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            // load configures the front camera, so each switch toggles from that starting point.
            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }

            //切换
            mLivePusher.switchCamera();
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }

    @JSMethod(uiThread = true)
    public void switchflash(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }

            //闪光灯开关
            boolean flag= param.getBooleanValue("flag");
            // getBooleanValue gives false for a missing flag, so omitting it turns the light off.
            mLivePusher.turnOnFlashLight(flag);
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }

    //设置人脸美颜参数
    @JSMethod(uiThread = true)
    public void setbeautyfilter(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }

            //磨皮风格
            int  style=param.getIntValue("style");
            //美颜级别
            int  beautyLevel=param.getIntValue("beautyLevel");
            //美白级别
            int  whiteningLevel=param.getIntValue("whiteningLevel");
            //红润级别
            int  ruddyLevel=param.getIntValue("ruddyLevel");

            // Each level is read with getIntValue, so any omitted one is passed as 0. All values
            // go to the pusher without range checks.
            mLivePusher.setBeautyFilter(style, beautyLevel, whiteningLevel, ruddyLevel);
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }



    //设置变声类型
    @JSMethod(uiThread = true)
    public void setvoicechangertype(JSONObject param,final JSCallback callback) {
        if(mWXSDKInstance.getContext() instanceof Activity) {

            if (mLivePusher==null){
                JSONObject objr = new JSONObject();
                objr.put("code",-1);
                objr.put("msg","need load first");
                callback.invoke(objr);
                return;
            }

            //变声类型
            int  type= param.getIntValue("type");
            // type is passed through unchecked; an absent key sends 0.
            mLivePusher.setVoiceChangerType(type);
            JSONObject objr = new JSONObject();
            objr.put("code",0);
            objr.put("msg","success");
            callback.invoke(objr);

        }else{
            JSONObject objr = new JSONObject();
            objr.put("code",-9);
            objr.put("msg","no Activity");
            callback.invoke(objr);
        }
    }







    /**
     * Fields are not cleared here. The view is only removed from the decor view, without the
     * removeVideoView call that unload makes.
     */
    @Override
    public void destroy() {
        // Stopping the pusher and its preview does not depend on the context type. Only detaching
        // the view needs the Activity.
        if (mLivePusher!=null){
            mLivePusher.stopPusher();
            mLivePusher.stopCameraPreview(true);
        }

        if(mWXSDKInstance.getContext() instanceof Activity) {
            Activity activityContext=(Activity)mWXSDKInstance.getContext();

            if (mCameraView!=null){
                // 预览视图是加在DecorView上的，从DecorView移除
                FrameLayout rootContentView = (FrameLayout) activityContext.getWindow().getDecorView();
                rootContentView.removeView(mCameraView);
            }

        }
    }
}
