package com.fenvelin.libs.thread;

import com.fenvelin.libs.util.GLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

	/**
	 * Read once at class load; it sets the upper limit for every pool this class creates.
	 */
	private static final int PARALLELISM = Runtime.getRuntime().availableProcessors();

	private static final ThreadFactory DEFAULT_THREAD_FACTORY = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread myThread = new Thread(r);
			// Daemon threads do not keep the process alive at exit.
			myThread.setDaemon(true);
			return myThread;
		}
	};

	public static ExecutorService getExecutorService(int queueSize) {
		// No core threads plus a bounded queue: once the queue is full and PARALLELISM threads are
		// busy, the task runs on the caller's thread.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
				0,                          // no threads kept alive when idle
				PARALLELISM,                // up to this number of threads
				1,                          // idle threads will wait this long before being terminated
				TimeUnit.MILLISECONDS,      // specify the units for the above time
				new ArrayBlockingQueue<Runnable>(queueSize), // queue for holding Runnables
				getDefaultThreadFactory(),
				new ThreadPoolExecutor.CallerRunsPolicy() {
					// run in the calling thread when rejected
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
						GLog.w(this, "Derivatives: rejected execution hook called !");
						super.rejectedExecution(r, e);
					}
				});

		threadPool.allowCoreThreadTimeOut(true);       // terminate idle threads if necessary
		return threadPool;
	}

	public static void killThreadPool(ExecutorService threadPool) {
		threadPool.shutdown();
		while (!threadPool.isTerminated()) ;
	}

	public static ThreadFactory getDefaultThreadFactory() {
		return DEFAULT_THREAD_FACTORY;
	}

	public static void pauseThread(int durationMS) {
		try {
			Thread.sleep(durationMS);
		} catch (InterruptedException e) {

		}
	}
}
