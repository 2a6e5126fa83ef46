/*
 * Shows a full-width order notice pinned to the top of the screen, plays a sound, and closes
 * itself after three seconds or when tapped. onCreate sizes the window, starts the sound,
 * registers a receiver for reset broadcasts and queues a delayed Finish message. While the notice
 * is open, the receiver can replace the text, replay the sound and restart that delay. The
 * application-wide isOrderNotificationActivityAlive flag is raised on creation and lowered on
 * stop, destroy or touch, so other code can tell whether the notice is showing.
 */
package com.alnevik.phonestock.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.MusicThread;

/**
 * 顶部订单提示窗口：显示提示内容并播放提示音，3秒后自动关闭
 */

public class OrderNotificationActivity extends Activity {


    private TextView motification_msg;
    private MusicThread musicThread = new MusicThread();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joins the application's activity list; onDestroy removes it again.
        MyApplication.getAppInstance().addActivity(this);
        LogUtils.e("OrderInfoActivity onCreate");
        MyApplication.isOrderNotificationActivityAlive = true;
        setContentView(R.layout.activity_ordernotification);
        // Attributes are set after setContentView so the window spans the full width and sits at
        // the top edge.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP;
        this.getWindow().setAttributes(lp);
        initView();

        if (musicThread != null) {
            musicThread.musicStart();
        }
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Order_Notification_Reset_Alnevik");
        registerReceiver(broadcastReceiver, intentFilter);
        initData();
        // Starts the three-second lifetime, which the receiver may restart.
        mHandler.sendEmptyMessageDelayed(OrderNotificationActivity.Finish, 3000);
    }

    private void initView() {
        motification_msg = (TextView) findViewById(R.id.motification_msg);
        findViewById(R.id.ordernotification_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderNotificationActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The text is replaced only when a content extra exists and istitle is true; otherwise the
     * layout's own text stays.
     */
    private void initData() {
        Intent intent = getIntent();
        String content = intent.getStringExtra("content");
        LogUtils.e("OrderNotificationActivity initData :" + content);
        boolean istitle = intent.getBooleanExtra("istitle", false);
        if (content != null && istitle == true) {
            motification_msg.setText(content);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.isOrderNotificationActivityAlive = false;
        LogUtils.e("OrderNotificationActivity  onStop");
    }

    @Override
    protected void onDestroy() {
        MyApplication.getAppInstance().removeActivity(this);
        super.onDestroy();
        LogUtils.e("OrderNotificationActivity  onDestroy");
        // Dropping a pending Finish keeps the handler from calling finish on an already destroyed
        // activity once the three seconds end.
        if (mHandler.hasMessages(Finish)) mHandler.removeMessages(Finish);
        MyApplication.isOrderNotificationActivityAlive = false;
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Example: a reset broadcast with istitle true and content "X" restarts the 3000 ms countdown,
     * shows X and plays the sound again. With istitle false, nothing changes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Order_Notification_Reset_Alnevik")) {
                boolean istitle = intent.getBooleanExtra("istitle", false);
                boolean isMusic = intent.getBooleanExtra("isMusic", false);
                LogUtils.e(istitle + " " + isMusic + " OrderNotificationActivity broadcastReceiver :" + intent.getStringExtra("content"));
                if (istitle) {
                    // The countdown is restarted only while a Finish message is still queued, so
                    // no new timer appears when none is pending.
                    if (mHandler.hasMessages(Finish)) {
                        mHandler.removeMessages(Finish);
                        mHandler.sendEmptyMessageDelayed(OrderNotificationActivity.Finish, 3000);
                    }
                    String content = intent.getStringExtra("content");
                    // Missing or empty content leaves the text unchanged and plays no sound,
                    // though the countdown above has already been restarted.
                    if (content != null && !content.equals("")) {
                        motification_msg.setText(content);
                        if (musicThread != null) {
                            musicThread.musicStart();
                        }
                    }
                }
            }
        }
    };

    /**
     * The message code that the handler acts on; any other code is ignored.
     */
    private final static int Finish = 4096;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case Finish:
                    OrderNotificationActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Touches that no child view consumes land here; the flag is cleared at once instead of
     * waiting for onStop.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MyApplication.isOrderNotificationActivityAlive = false;
        finish();
        return super.onTouchEvent(event);
    }
}
