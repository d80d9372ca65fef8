package com.fendario.android.lib.common.services;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to request any kind of async network requests. Launch with
 * request() and cancel with cancel(), cancelAll();
 * 
 */
public class ServiceAsyncManager
{

    /**
     * Created lazily on the first getInstance(). The check is not synchronized, so call it from a
     * single thread only.
     */
    private static ServiceAsyncManager              mServiceContext;

    private List<ServiceAsync>                      mServiceThreads         = new ArrayList<ServiceAsync>();

    private ServiceAsync.IServiceThreadCallback mServiceThreadCallback = new ServiceThreadFinishedCallBack();

    private ServiceAsyncManager()
    {
    }

    /**
     * Get the singleton.
     * 
     * @return the instance
     */
    public static ServiceAsyncManager getInstance()
    {
        if (mServiceContext != null)
        {
            return mServiceContext;
        }
        else
        {
            mServiceContext = new ServiceAsyncManager();
            return mServiceContext;
        }
    }

    /**
     * Call this method when you need to launch a network request.
     * 
     * @param pServiceThread
     *            the service thread
     */
    public void request(ServiceAsync pServiceThread)
    {

        // The service is launched before it is added. A finish callback that ran synchronously
        // inside launch() would remove it first, and the add would then leave a finished service
        // in the list.
        pServiceThread.launch(mServiceThreadCallback);
        mServiceThreads.add(pServiceThread);

        Log.i("ServiceThreadFinishedCallBack", "List<ServiceThread> size= " + mServiceThreads.size());
    }

    /**
     * Cancel a given network action.
     * 
     * @param pServiceThread
     *            the service thread
     */
    public void cancel(ServiceAsync pServiceThread)
    {
        if (pServiceThread != null)
        {
            pServiceThread.cancel();
            // A null argument is ignored. remove() uses equals(), which no class here overrides,
            // so matching is by identity.
            mServiceThreads.remove(pServiceThread);
        }
    }

    /**
     * Cancel all the network actions.
     */
    public void cancelAll()
    {
        // cancel() must not change this list while the loop runs, or the iteration throws
        // ConcurrentModificationException.
        for (ServiceAsync serviceThread : mServiceThreads)
        {
            serviceThread.cancel();
        }

        mServiceThreads.clear();
        Log.i("ServiceThreadFinishedCallBack", "List<ServiceThread> size= " + mServiceThreads.size());
    }

    public int size()
    {
        return mServiceThreads.size();
    }

    /**
     * Class used to receive callbacks every time a network request is done.
     * 
     */
    private class ServiceThreadFinishedCallBack implements ServiceAsync.IServiceThreadCallback
    {

        @Override
        public void finishServiceThreadWithSuccess(ServiceAsync pServiceThread)
        {
            // The service is removed before the client callback, so size() no longer counts it
            // when the client reacts.
            mServiceThreads.remove(pServiceThread);

            Log.i("ServiceThreadFinishedCallBack", "List<ServiceThread> size= " + mServiceThreads.size());

            // A null result callback means nobody is notified, but the service is still untracked.
            if (pServiceThread.mCallbackResult != null)
                pServiceThread.mCallbackResult.success(pServiceThread.mResult, pServiceThread.mTag);
        }

        @Override
        public void finishServiceThreadWithError(ServiceAsync pServiceThread)
        {
            mServiceThreads.remove(pServiceThread);

            Log.i("ServiceThreadFinishedCallBack", "List<ServiceThread> size= " + mServiceThreads.size());

            if (pServiceThread.mCallbackResult != null)
                pServiceThread.mCallbackResult.error(pServiceThread.mTag);
        }

    }
}
