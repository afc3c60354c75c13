// Stand-in for the streaming SDK's live pusher, a device (camera, encoder, RTMP): it drives nothing and
// writes to android.util.Log, under the tag TXLivePusher, what it was told, as a device would show it.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePusher {

    private static final String TAG = "TXLivePusher";
    /** Push begun. */
    private static final int PUSH_EVT_PUSH_BEGIN = 1002;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ITXLivePushListener mListener;

    /**
     * The context is ignored in this stub; the SDK's pusher works with the device's camera and
     * other services through it.
     */
    public TXLivePusher(Context context) {
        Log.i(TAG, "created");
    }

    public void setConfig(TXLivePushConfig config) {
        Log.i(TAG, "setConfig homeOrientation=" + config.homeOrientation + " screenCaptureAutoRotate="
                + config.screenCaptureAutoRotate + " frontCamera=" + config.frontCamera);
    }

    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {
        Log.i(TAG, "setVideoQuality " + quality + " " + adjustBitrate + " " + adjustResolution);
    }

    public void startCameraPreview(TXCloudVideoView view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        Log.i(TAG, "startCameraPreview " + params.width + "x" + params.height + " at " + params.leftMargin + ","
                + params.topMargin);
    }

    public void stopCameraPreview(boolean isNeedClearLastImg) {
        Log.i(TAG, "stopCameraPreview " + isNeedClearLastImg);
    }

    public void setPushListener(ITXLivePushListener listener) {
        mListener = listener;
    }

    /** Returns 0 and reports the push begun, then the network status, or -1 for no URL. */
    public int startPusher(final String url) {
        Log.i(TAG, "startPusher " + url);
        if (url == null || url.isEmpty()) {
            return -1;
        }
        // This stub reports a begin event and one status as soon as a URL is given, with no
        // connection made, whereas the SDK reports events as a real push goes on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                Bundle event = new Bundle();
                event.putString("EVT_MSG", "push begun: " + url);
                mListener.onPushEvent(PUSH_EVT_PUSH_BEGIN, event);
                Bundle status = new Bundle();
                status.putString("URL", url);
                mListener.onNetStatus(status);
            }
        });
        return 0;
    }

    public void stopPusher() {
        Log.i(TAG, "stopPusher");
    }

    public void pausePusher() {
        Log.i(TAG, "pausePusher");
    }

    public void resumePusher() {
        Log.i(TAG, "resumePusher");
    }

    public void startScreenCapture() {
        Log.i(TAG, "startScreenCapture");
    }

    public void stopScreenCapture() {
        Log.i(TAG, "stopScreenCapture");
    }

    public void switchCamera() {
        Log.i(TAG, "switchCamera");
    }

    public void turnOnFlashLight(boolean enable) {
        Log.i(TAG, "turnOnFlashLight " + enable);
    }

    public void setBeautyFilter(int style, int beautyLevel, int whiteningLevel, int ruddyLevel) {
        Log.i(TAG, "setBeautyFilter " + style + " " + beautyLevel + " " + whiteningLevel + " " + ruddyLevel);
    }

    public void setVoiceChangerType(int type) {
        Log.i(TAG, "setVoiceChangerType " + type);
    }
}
