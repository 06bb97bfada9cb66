/*
 * Lazily creates one cached thread pool for shared use, with double-checked locking on a volatile
 * field, so concurrent first callers all receive the same instance.
 */
package com.cyvonia.blld.android.customer.connect;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 共享的无界线程池
 *
 */
public class ThreadUtilUnlimited {
	private static volatile ThreadPoolExecutor	threadPoolExecutor;

	public static ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null) {
			synchronized (ThreadUtilUnlimited.class) {
				if (threadPoolExecutor == null) {
					threadPoolExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
				}
			}
		}
		return threadPoolExecutor;
	}

}
