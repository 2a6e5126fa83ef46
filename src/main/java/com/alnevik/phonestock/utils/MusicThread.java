/*
 * Plays the raw order_alert sound once per musicStart call by passing a task to the app's
 * ThreadPoolExecutor.execute. The task creates a MediaPlayer with the application instance, starts
 * it and releases it when playback completes.
 */
package com.alnevik.phonestock.utils;

import android.media.MediaPlayer;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;

/**
 * 播放订单提示音（res/raw/order_alert），在线程池中播放
 */
public class MusicThread {

    public void musicStart() {
        ThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // MediaPlayer.create returns null when the player cannot be prepared, and
                    // playback is then skipped without a message.
                    MediaPlayer player = MediaPlayer.create(MyApplication.getAppInstance(), R.raw.order_alert);
                    if (player != null) {
                        // Each call makes its own player, so overlapping calls sound at the same
                        // time and each releases only its own player.
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        player.start();
                    }
                } catch (RuntimeException e) {
                    // Only runtime exceptions are caught, and they are logged under the tag
                    // MusicThread.
                    LogUtils.e("MusicThread", "play failed: " + e);
                }
            }
        });
    }
}
