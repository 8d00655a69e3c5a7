/*
 * Sends an "online" event through TFSdkInner every five minutes, using a Handler on the main
 * looper. onResume creates the Handler and posts the first report one interval later. While a
 * Handler exists, further onResume calls return at once, so only one chain of reports runs. The
 * runnable posts itself again after each report, so reports repeat until onStop or onDestroy
 * removes it and drops the Handler. The next onResume then waits a fresh five minutes.
 */
package com.velbetor.tfsdk;

import android.content.Context;
import android.os.Handler;

/**
 * 在线时长：前台期间每五分钟上报一次online事件（配置类型online按五倍计分）
 */
class TFOnlineReport {
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long ONLINE_INTERVAL = 5 * 60 * 1000L;

    private static final TFOnlineReport instance = new TFOnlineReport();

    private Handler mHandler;

    private final Runnable onlineRunnable = new Runnable() {
        @Override
        public void run() {
            TFSdkInner.getInstance().event("online", "", "");
            mHandler.postDelayed(this, ONLINE_INTERVAL);
        }
    };

    private TFOnlineReport() {

    }

    public static TFOnlineReport getInstance() {
        return instance;
    }

    public void onResume(Context context) {
        if (mHandler != null) {
            return;
        }
        mHandler = new Handler(context.getMainLooper());
        mHandler.postDelayed(onlineRunnable, ONLINE_INTERVAL);
    }

    public void onStop(Context context) {
        onDestroy();
    }

    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(onlineRunnable);
            mHandler = null;
        }
    }
}
