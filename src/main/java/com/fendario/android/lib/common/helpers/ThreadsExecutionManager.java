package com.fendario.android.lib.common.helpers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs pushed jobs on their own threads, at most MAX_RUNNING at a time. Waiting jobs start in
 * order of priority, highest first, then in the order they were pushed. A job reports its end
 * with didComplete, which lets the next one start.
 */
public class ThreadsExecutionManager {

    private static final int MAX_RUNNING = 2;

    private static ThreadsExecutionManager mInstance = null;

    private final LinkedList<Job> mWaiting = new LinkedList<Job>();
    private final List<Runnable> mRunning = new ArrayList<Runnable>();

    public static synchronized ThreadsExecutionManager getInstance() {
        if (mInstance == null) {
            mInstance = new ThreadsExecutionManager();
        }
        return mInstance;
    }

    public synchronized void push(Runnable runnable, int priority) {
        int index = 0;
        while (index < mWaiting.size() && mWaiting.get(index).mPriority >= priority) {
            index++;
        }
        mWaiting.add(index, new Job(runnable, priority));
        startWaitingJobs();
    }

    public synchronized void didComplete(Runnable runnable) {
        mRunning.remove(runnable);
        startWaitingJobs();
    }

    private void startWaitingJobs() {
        while (mRunning.size() < MAX_RUNNING && !mWaiting.isEmpty()) {
            Runnable runnable = mWaiting.removeFirst().mRunnable;
            mRunning.add(runnable);
            new Thread(runnable).start();
        }
    }

    private static class Job {
        Runnable mRunnable;
        int mPriority;

        Job(Runnable runnable, int priority) {
            mRunnable = runnable;
            mPriority = priority;
        }
    }
}
