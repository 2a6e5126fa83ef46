/*
 * Static front to the default greenrobot EventBus that wraps a description string and a payload in
 * one of four event classes. In EventBus the handler's method name picks the delivery thread and
 * its parameter type picks which events arrive, so a subscriber implementing OnEventMainThread
 * receives only what postMainThread sends, on the main thread. Every method locks on the class, so
 * a same-thread handler run through post executes while that lock is held.
 */
package com.alnevik.phonestock.kchartsview;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * 事件总线
 * 包括按照不同的事件在不同的线程回调 ： 当前线程、主线程、后台线程、异步线程
 */
public class MlsEventBus {
    private static EventBus mEventBus = EventBus.getDefault();

    //以该形式 注册任意一个线程
    public static synchronized void register(Object object) {
        // Null and already-registered objects are ignored, so a second register call has no
        // effect; an EventBusException is swallowed, which leaves the object unregistered and
        // receiving nothing.
        if (object != null) {
            if (!mEventBus.isRegistered(object)) {
                try {
                    mEventBus.register(object);
                } catch (EventBusException e) {
                    // 注册失败时忽略
                }
            }
        }
    }

    //以该形式 释放 任意线程
    public static synchronized void unregister(Object object) {
        if (object != null) {
            if (mEventBus.isRegistered(object)) {
                mEventBus.unregister(object);
            }
        }
    }

    //事情在那个线程执行，则在那个线程回调
    public static synchronized void post(String eventDes, Object object) {
        // Handlers for PostEvent run on the posting thread before post returns.
        mEventBus.post(new PostEvent(eventDes, object));

    }

    //始终是在主线程中回调
    public static synchronized void postMainThread(String eventDes, Object object) {
        mEventBus.post(new MainEvent(eventDes, object));
    }

    //回调所在线程如果主线程，则重新启用后台线程执行
    public static synchronized void postBackgroundThread(String eventDes, Object object) {
        mEventBus.post(new BackEvent(eventDes, object));
    }

    //始终在独立的后台线程中异步回调
    public static synchronized void postAsync(String eventDes, Object object) {
        mEventBus.post(new AsyncEvent(eventDes, object));
    }

    //事件描述及携带的数据
    private static class Event {
        /**
         * Receivers compare eventDes with keys such as the constants below to tell events apart;
         * eventObject is untyped, so receivers have to cast it.
         */
        public String eventDes;
        public Object eventObject;

        public Event(String des, Object object) {
            eventDes = des;
            eventObject = object;
        }
    }

    //事情 在哪个线程，就在哪个线程执行
    public static class PostEvent extends Event {

        public PostEvent(String des, Object object) {
            super(des, object);
        }
    }

    //始终在UI线程中
    public static class MainEvent extends Event {

        public MainEvent(String des, Object object) {
            super(des, object);
        }
    }

    //如果回调所在线程在主线程，那么再开启以个后台线程
    public static class BackEvent extends Event {

        public BackEvent(String des, Object object) {
            super(des, object);
        }
    }

    //始终在独立的线程中执行，与调用线程异步
    public static class AsyncEvent extends Event {

        public AsyncEvent(String des, Object object) {
            super(des, object);
        }
    }

    public interface OnEvent {
        public void onEvent(PostEvent event);

    }

    public interface OnEventMainThread {
        public void onEventMainThread(MainEvent event);
    }

    public interface OnEventBackgroundThread {
        public void onEventBackgroundThread(BackEvent event);
    }

    public interface OnEventAsync {
        public void onEventAsync(AsyncEvent event);
    }

    /**
     * Keys for eventDes; each is a distinct string, so receivers must compare with equals.
     */
    public   final static String K_CHART_VOLUME_VOLUEM_CALLBACK_WIDTH =  "com.yilong.charts.k_chart_volume_left_axisy_callback_title_width";
    public   final static String K_CHART_VOLUME_LEFT_AXISY_TITLE_WIDTH =   "com.yilong.charts.k_chart_volume_left_axisy_title_width";
    public   final static String K_CHART_VOLUME_VOLUEM_SCROLL_TO = "com.yilong.charts.k_chart_volume_scroll_to";
    public   final static String K_CHART_VOLUME_VOLUEM_SCALE = "com.yilong.charts.k_chart_volume_scroll_scale";

    public   final static String K_CHART_VOLUME_VOLUEM_SCROLL_BY = "com.yilong.charts.k_chart_volume_scroll_by";
    public   final static String K_CHART_VOLUME_CROSS_X = "com.yilong.charts.k_chart_volume_cross_x";


}
