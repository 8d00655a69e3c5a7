/*
 * Static entry points that pass each call to the single TFSdkInner instance; init must come before
 * event and setUserId, and the lifecycle calls forward to online-time tracking.
 */
package com.velbetor.tfsdk;

import android.content.Context;

public class TFSdkManager {

    /**
     * 初始化方法
     *
     * @param context        上下文
     * @param tfSdkInitParams 初始化参数
     * @param listener       监听
     */
    public static void init(Context context, TFSdkInitParams tfSdkInitParams, TFSdkListener listener) {
        TFSdkInner.getInstance().init(context, tfSdkInitParams, listener);
    }

    /**
     * 发起事件统计，该事件已配置过
     *
     * @param eventType   事件类型
     * @param commonValue 值
     * @param uniqueId    唯一标识
     */
    public static void event(String eventType, String commonValue, String uniqueId){
        TFSdkInner.getInstance().event(eventType, commonValue, uniqueId);
    }

    //设置用户id
    public static void setUserId(String userId) {
        TFSdkInner.getInstance().setUser_id(userId);
    }

    /**
     * 以下是在线时长
     */
    public static void onDestroy(){
        TFSdkInner.getInstance().onDestroy();
    }

    public static void onResume(Context context) {
        TFSdkInner.getInstance().onResume(context);
    }

    public static void onStop(Context context) {
        TFSdkInner.getInstance().onStop(context);
    }

    /**
     * onSuccess receives the event name, or cacheEvent for a cached batch; onFailed receives the
     * error text from the request.
     */
    public interface TFSdkListener {
        void onSuccess(String eventType);

        void onFailed(String eventType, String msg);
    }

}
