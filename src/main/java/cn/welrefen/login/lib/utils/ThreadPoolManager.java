/*
 * One lazily created pool with a fixed five threads runs background tasks; extra tasks wait in a
 * queue until a thread is free.
 */
package cn.welrefen.login.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadPoolManager {

	private static ThreadPoolManager mManager;
	/**
	 * The pool is never shut down.
	 */
	private ExecutorService mPool = Executors.newFixedThreadPool(5);

	public static synchronized ThreadPoolManager getInstance() {
		if (mManager == null) {
			mManager = new ThreadPoolManager();
		}
		return mManager;
	}

	public void addTask(Runnable runnable) {
		mPool.execute(runnable);
	}
}
