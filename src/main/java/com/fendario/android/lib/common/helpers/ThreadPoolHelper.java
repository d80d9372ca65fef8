/*
 * Runs submitted Runnables on a fixed set of worker threads that share one LinkedList as their
 * queue, locked by synchronizing on that list. execute pushes each task to the front, and each
 * worker waits until the list holds a task and then takes the front one, so the newest task runs
 * first.
 */
package com.fendario.android.lib.common.helpers;

import java.util.LinkedList;

public class ThreadPoolHelper {

    private LinkedList<Runnable>    mQueue;
    private PoolWorker[]            mThreads;
    /**
     * Zero or less means the queue has no size limit.
     */
    private int                     mLimit  = 0;

    public ThreadPoolHelper(int nbThreads) {
        init(nbThreads);
    }
    
    public ThreadPoolHelper(int nbThreads, int limitListSize) {
        mLimit = limitListSize;
        init(nbThreads);
    }
    
    private void init(int nbThreads) {
        this.mQueue = new LinkedList<Runnable>();
        this.mThreads = new PoolWorker[nbThreads];

        for (int i = 0; i < nbThreads; i++) {
            mThreads[i] = new PoolWorker();
            mThreads[i].start();
        }
    }

    public void interruptThreads() {
        for(int i = 0; i < mThreads.length; i++) {
            mThreads[i].interrupt();
        }
    }

    public void execute(Runnable r) {
        synchronized (mQueue) {
            // With a limit of 3 and three tasks waiting, the oldest task (at the tail) is dropped
            // before the new one goes to the head, so the size stays 3.
            if ((mLimit > 0) && (mQueue.size() >= mLimit)) {
                mQueue.removeLast();
            }
            mQueue.addFirst(r);
            mQueue.notify();
        }
    }

    private class PoolWorker extends Thread {
        public void run() {
            Runnable r;

            while (true) {
                try {
                    synchronized (mQueue) {
                        while (mQueue.isEmpty()) {
                            // Re-checks after each wake, since another worker may have taken the
                            // task first.
                            mQueue.wait();
                        }
                        r = mQueue.removeFirst();
                    }

                    // If we don't catch RuntimeException, 
                    // the pool could leak threads
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends this worker, and it takes no more tasks.
                    return;
                }
                
            }
        }
    }
}
