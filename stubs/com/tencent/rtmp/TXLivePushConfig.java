// Stand-in for the streaming SDK's push settings: keeps what it is given for TXLivePusher.setConfig.
package com.tencent.rtmp;

public class TXLivePushConfig {

    int homeOrientation;
    boolean screenCaptureAutoRotate;
    boolean frontCamera;

    public void setHomeOrientation(int homeOrientation) {
        this.homeOrientation = homeOrientation;
    }

    public void enableScreenCaptureAutoRotate(boolean enable) {
        this.screenCaptureAutoRotate = enable;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }
}
