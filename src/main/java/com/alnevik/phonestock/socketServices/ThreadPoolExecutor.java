/*
 * Runs submitted tasks on one shared cached pool, reusing idle threads and creating new ones when
 * none are free.
 */
package com.alnevik.phonestock.socketServices;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 公共线程池：数据接收线程会一直阻塞，所以线程数不设上限，空闲线程60秒后回收
 */
public class ThreadPoolExecutor {

    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Every pool thread gets this same name.
            Thread thread = new Thread(r, "phonestock-pool");
            // Daemon threads do not keep the JVM alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
