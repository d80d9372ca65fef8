package com.fendario.android.lib.common.services;

/**
 * The Class ServiceThread. Use this class to manage network operations for
 * pages.
 * 
 */
public abstract class ServiceAsync extends Thread
{

    /**
     * Callback used by the application to launch the next network request once
     * the current has finished.
     */
    public interface IServiceThreadCallback
    {

        /** Success callback. */
        public abstract void finishServiceThreadWithSuccess(ServiceAsync pServiceAsync);

        /** Error callback. */
        public abstract void finishServiceThreadWithError(ServiceAsync pServiceAsync);
    };

    /**
     * Implementations must store the callback and start the work. Exactly one finish method should
     * be called when the work ends, so the manager can drop the service from its list.
     */
    public abstract void launch(IServiceThreadCallback pIServiceThreadCallback);

    /**
     * The manager removes the service from its list whether or not the cancel takes effect.
     */
    public abstract void cancel();

    /**
     * Interface called when the network request is finished.
     */
    public interface IServiceResult
    {

        /** Callback for success. */
        public abstract void success(Object pResult, int pTag);

        /** Callback for error. */
        public abstract void error(int pTag);
    };

    /** The result of the network services. */
    public Object         mResult;

    /** Callback set to the service thread. */
    public IServiceResult mCallbackResult;

    /** Tag set by the developer in order to identify the response. */
    public int            mTag;

    /** Is this service thread cancelable or not **/
    protected boolean     mCancelable = true;

    /**
     * Sets the Callback and tag used for the service thread. The callback can
     * be null.
     * 
     * @param pCallbackResult
     *            the callback result
     * @param pTag
     *            the tag
     */
    public void setCallBack(IServiceResult pCallbackResult, int pTag)
    {
        // Set this before the request is made. The tag is passed back unchanged to success or
        // error, so one callback can tell several requests apart.
        mCallbackResult = pCallbackResult;
        mTag = pTag;
    }

    /**
     * Set cancelable
     * 
     * @param pCancelable
     */
    public void setCancelable(boolean pCancelable)
    {
        // When false, AsyncTService.cancel() leaves the callbacks and result in place.
        mCancelable = pCancelable;
    }
}
