/*
 * Base for worker threads. A subclass calls super.run() first to record the thread and raise
 * mIsRunning, then loops while the flag stays true; stopThread lowers it from another thread.
 */
package com.renvivex.hidupgrade.utils;

/**
 * 线程基类
 */
public abstract class BaseThread extends Thread {
    private static final String TAG = "BaseThread";

    /** 运行标志位 */
    protected volatile boolean mIsRunning;

    /** 当前Thread */
    protected Thread mCurrentThread;

    @Override
    public void run() {
        mCurrentThread = currentThread();
        mIsRunning = true;
    }

    /**
     * 停止thread
     */
    public void stopThread() {
        RLog.v(TAG, "stopThread");
        mIsRunning = false;
        // Null until run has executed; the interrupt wakes a thread blocked in sleep or wait so it
        // notices the cleared flag.
        if (mCurrentThread != null) {
            mCurrentThread.interrupt();
        }
    }

    /**
     * Thread是否处于运行状态
     *
     * @return running: true; non-running: false
     */
    public boolean isRunning() {
        // Thread是否已被stop
        return mIsRunning && mCurrentThread.isAlive();
    }
}
