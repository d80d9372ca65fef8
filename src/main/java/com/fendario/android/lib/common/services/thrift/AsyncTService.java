package com.fendario.android.lib.common.services.thrift;

import android.os.Handler;
import android.util.Log;

import com.fendario.android.lib.common.services.ServiceAsync;

import java.lang.reflect.Method;

/**
 * Use this class to ask for async Thrift network requests.
 * 
 */
public abstract class AsyncTService<T> extends ServiceAsync
{

    /** The method name of the method invoked on the Thrift API. **/
    private String                              mMethodName;

    /** List of arguments sent to the Thrift API. **/
    private Object[]                            mMethodArgs;

    /** Callback used by the application to finish the service. **/
    private ServiceAsync.IServiceThreadCallback mServiceThreadCallback;

    /**
     * Created in the constructor, so it binds to the constructing thread's Looper; that thread
     * must have one. Construct on the UI thread so both finish Runnables run there.
     */
    private Handler                             mHandler;

    protected AsyncTService(String pMethodName, Object[] pMethodArgs)
    {
        mMethodName = pMethodName;
        mMethodArgs = pMethodArgs;
        mHandler = new Handler();
    }

    /**
     * Override it to tell what client you need from the generated code (for the
     * same service).
     * 
     * @return the client
     */
    public abstract T getClient();

    /**
     * Threaded code, should not be called from the UI Thread.
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        try
        {
            T client = getClient();
            // Matching is by name only, and the first declared method with that name is invoked.
            // With overloads the choice depends on getDeclaredMethods order, which is unspecified.
            Method[] listMethods = client.getClass().getDeclaredMethods();
            for (Method method : listMethods)
            {
                if (mMethodName.equals(method.getName()))
                {
                    // If no method matches, mResult keeps its prior value and success is posted.
                    // When that value is null, the error callback fires.
                    mResult = method.invoke(client, mMethodArgs);
                    break;
                }
            }

            mHandler.post(requestSuccess);
        }
        catch (Exception e)
        {
            // Any failure, including an exception thrown by the remote call and wrapped by invoke,
            // posts the error path.
            mHandler.post(requestError);
            e.printStackTrace();
        }
    }

    /**
     * Do a post to the mHandler, this way the post will be treated by the UI
     * thread!
     */
    final Runnable requestSuccess = new Runnable() {
        @Override
        public void run()
        {
            // A null callback means cancel() ran; the result is dropped and only logged.
            if (mServiceThreadCallback == null)
            {
                Log.w("requestSuccess", "requestSuccess mServiceThreadCallback == null");
            }
            else if (mResult != null)
            {
                mServiceThreadCallback.finishServiceThreadWithSuccess(AsyncTService.this);
            }
            else
            {
                mServiceThreadCallback.finishServiceThreadWithError(AsyncTService.this);
            }
        }
    };

    /**
     * Do a post to the mHandler, this way the post will be treated by the UI
     * thread!
     */
    final Runnable requestError = new Runnable() {
        @Override
        public void run()
        {
            if (mServiceThreadCallback == null)
            {
                Log.w("requestError", "requestError mServiceThreadCallback == null");
            }
            else
            {
                mServiceThreadCallback.finishServiceThreadWithError(AsyncTService.this);
            }
        }
    };

    /**
     * Launch the thrift request with a callback.
     * 
     * @param pIServiceThreadCallback
     *            the callback
     * @see com.fendario.android.lib.common.services.ServiceAsync#launch(ServiceAsync.IServiceThreadCallback)
     */
    @Override
    public void launch(ServiceAsync.IServiceThreadCallback pIServiceThreadCallback)
    {
        // The callback must be set before start(). run() reads it only after the network work,
        // through the Handler post.
        mServiceThreadCallback = pIServiceThreadCallback;
        start();
    }

    /**
     * Cancel this thrift service call.
     * 
     * @see com.fendario.android.lib.common.services.ServiceAsync#cancel()
     */
    @Override
    public void cancel()
    {
        // Cancelling only clears the callbacks and result; the thread keeps running its request.
        // Later posts then find a null callback and only log.
        if (mCancelable)
        {
            try
            {
                mCallbackResult = null;
                mServiceThreadCallback = null;
                mResult = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
