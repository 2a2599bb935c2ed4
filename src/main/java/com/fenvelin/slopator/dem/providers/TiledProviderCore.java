/*
 * Shared base for tiled providers. It copies the grid size and subdivision from a
 * TiledGridProvider and packs tile coordinates into integer keys. It also owns a bounded pool of
 * daemon threads, which is replaced after every 32768 requests for it.
 */
package com.fenvelin.slopator.dem.providers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TiledProviderCore {

    protected static final int PARALLELISM = Runtime.getRuntime().availableProcessors();
    private static final int LONGITUDE_BITS = 9;
    /**
     * Every 32768th call to getExecutorService shuts the current pool down and builds a new one;
     * shutdown still lets already queued tasks run. If the counter overflows, its low 15 bits keep
     * cycling, so the period holds.
     */
    private static final int EXECUTOR_SERVICE_REQUEST_COUNT_MASK = 0x7fff;
    private static final ThreadFactory DEFAULT_THREAD_FACTORY;
    static {
        DEFAULT_THREAD_FACTORY = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread t = new Thread(r);
                // Daemon threads do not keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            }
        };
    }
    private int executorServiceRequestCount = 0;
    protected final TiledGridProvider tiledGridProvider;
    protected final int maxCacheSize;
    private volatile ExecutorService executorService;
    private final long keepAliveTime;
    private final TimeUnit timeUnit;

    protected final int divLog2;
    protected final int iDivider;
    protected final double dDivider;
    protected final double multiplier;
    protected final double cellSize;
    protected final int xLen;
    protected final int yLen;
    protected final int xLenM1;
    protected final int yLenM1;


    protected TiledProviderCore(TiledGridProvider tiledGridProvider,
                                double multiplier,
                                double cellSize,
                                int maxCacheSize,
                                long keepAliveTime,
                                TimeUnit timeUnit) {
        this.tiledGridProvider = tiledGridProvider;
        // Zero disables the pool, and any other value becomes at least 8: 3 becomes 8, -5 becomes
        // 8, and 20 stays 20.
        this.maxCacheSize = maxCacheSize != 0 ? Math.max(8, maxCacheSize) : 0;
        this.executorService = maxCacheSize==0 ? null : getExecutorService(this.maxCacheSize, keepAliveTime, timeUnit);
        this.keepAliveTime = keepAliveTime;
        this.timeUnit = timeUnit;
        divLog2 = tiledGridProvider.getDivLog2();
        // iDivider and dDivider are derived from getDivLog2 as 2^divLog2, not from getDivider.
        iDivider = 1 << divLog2;
        dDivider = 1 << divLog2;
        this.multiplier = multiplier;
        this.cellSize = cellSize;
        this.xLen = tiledGridProvider.getW();
        this.yLen = tiledGridProvider.getH();
        xLenM1 = xLen-1;
        yLenM1 = yLen-1;

    }

    public static ThreadFactory getDefaultThreadFactory() {
        return DEFAULT_THREAD_FACTORY;
    }

    protected ExecutorService getExecutorService() {
        if (((++executorServiceRequestCount) & EXECUTOR_SERVICE_REQUEST_COUNT_MASK) == 0) {
            executorService.shutdown();
            executorService = getExecutorService(maxCacheSize, keepAliveTime, timeUnit);
        }
        return this.executorService;
    }

    protected static ExecutorService  getExecutorService(int maxCacheSize, long keepAliveTime, TimeUnit  timeUnit) {
        // The pool has no core threads and at most PARALLELISM workers, with a queue of
        // maxCacheSize tasks. When the queue is full and every worker is busy, CallerRunsPolicy
        // runs the task on the submitting thread after the message is printed.
        final ThreadPoolExecutor executorService = new ThreadPoolExecutor(0, PARALLELISM,
                keepAliveTime, timeUnit,
                new ArrayBlockingQueue<>(maxCacheSize),
                DEFAULT_THREAD_FACTORY,
                new ThreadPoolExecutor.CallerRunsPolicy() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        System.out.println("TiledProviderCore: rejected execution hook called !");
                        super.rejectedExecution(r, e);
                    }
                });
        // ThreadPoolExecutor throws IllegalArgumentException here unless keepAliveTime is greater
        // than zero.
        executorService.allowCoreThreadTimeOut(true);
        return executorService;
    }

    /**
     * Puts latitude in the high bits and longitude in the low divLog2+9 bits. With divLog2 1,
     * latDeg 10, iLat 1, lonDeg -5 and iLon 0, this is (201 << 10) | 350 = 206174. The longitude
     * part fits only while it stays below 2^(divLog2+9).
     */
    protected final Integer getKey(final int latDeg, final int lonDeg, final int iLat, final int iLon) {
        return (((latDeg + 90)<<divLog2) + iLat) << (divLog2 + LONGITUDE_BITS) | ((lonDeg + 180)<<divLog2) + iLon;
    }

    protected void clearCache() {
        tiledGridProvider.clearCache();
    }
}
