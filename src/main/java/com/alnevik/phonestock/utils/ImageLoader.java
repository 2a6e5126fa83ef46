/*
 * Loads bitmaps for ImageViews through a task deque served by a fixed set of daemon worker
 * threads. loadImage tags the view with the path and answers at once from an LruCache when it can.
 * Otherwise it queues a task that downloads or decodes the image, caches it and posts it to the
 * main thread. Workers take tasks from the head or the tail of the deque, depending on the Type
 * fixed at construction.
 */
package com.alnevik.phonestock.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 图片加载：在后台线程取图（网络或本地文件），缓存在内存中，再在主线程设到ImageView上。
 * 任务按Type先进先出或后进先出地取出。
 */
public class ImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader mInstance;

	/**
	 * The capacity is an eighth of the VM's maximum memory in bytes, and sizeOf counts row bytes
	 * times height, so the limit is in bytes. Example: a 64 MB heap allows 8 MB of bitmaps.
	 */
	private final LruCache<String, Bitmap> mLruCache;
	/**
	 * The deque is unbounded, so offer always succeeds and tasks wait here until a worker takes
	 * them.
	 */
	private final LinkedBlockingDeque<Runnable> mTaskQueue = new LinkedBlockingDeque<Runnable>();
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private final Type mType;

	private ImageLoader(int threadCount, Type type) {
		mType = type;
		mLruCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		for (int i = 0; i < threadCount; i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							(mType == Type.FIFO ? mTaskQueue.takeFirst() : mTaskQueue.takeLast()).run();
						} catch (InterruptedException e) {
							// Interruption is the only way a worker leaves its loop.
							return;
						}
					}
				}
			}, "ImageLoader-" + i);
			// Daemon threads do not keep the process from exiting.
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * 第一次调用时按给定的线程数和顺序创建
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		// The first call creates the instance; later calls return it and ignore their arguments.
		// Being synchronized, two first calls cannot build two loaders with separate thread sets.
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	/**
	 * @param path 图片地址（isFromNet为false时是本地文件路径）
	 */
	public void loadImage(final String path, final ImageView imageView, final boolean isFromNet) {
		// The tag is set before the early returns. A task still running for this view's previous
		// path then no longer matches it, and its result is not set.
		imageView.setTag(path);
		if (path == null || path.length() == 0) {
			return;
		}
		// A cache hit is set on the calling thread without queuing anything.
		Bitmap cached = mLruCache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Requests are not merged: the same path queued twice is loaded twice.
		mTaskQueue.offer(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = isFromNet ? download(path) : BitmapFactory.decodeFile(path);
				// A failed download or decode leaves the view as it was and caches nothing.
				if (bm == null) {
					return;
				}
				// The bitmap is cached before the post, so a later loadImage for this path is
				// served from memory even if this view has been reused meanwhile.
				mLruCache.put(path, bm);
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						// 列表行被复用后，只设给仍在等这张图的ImageView
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String path) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			// Connect and read each have ten seconds; a timeout goes to the catch and returns
			// null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
