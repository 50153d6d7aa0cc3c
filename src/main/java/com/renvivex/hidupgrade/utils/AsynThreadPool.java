package com.renvivex.hidupgrade.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池: the work it runs blocks (USB transfers, sleeps), so each task gets a thread of its own.
 */
public class AsynThreadPool {
    private static AsynThreadPool sInstance;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private AsynThreadPool() {
    }

    public static synchronized AsynThreadPool getInstance() {
        if (sInstance == null) {
            sInstance = new AsynThreadPool();
        }
        return sInstance;
    }

    public void runThread(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
