// Stand-in for the streaming SDK's preview view (a device's camera picture): a plain FrameLayout.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
    }

    /** Drops the picture the SDK drew into this view. */
    public void removeVideoView() {
        removeAllViews();
    }
}
