/*
 * Runs a background thread that decodes queued image files and sends each bitmap back through a
 * Handler to the thread that built the helper. queueFile adds a request and wakes the thread. run
 * takes requests in FIFO order and waits on this object's monitor when the queue is empty. All
 * access to the queue is synchronized on this.
 */
package com.fendario.android.lib.common.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Helper to load local bitmap files from device storage.<br/>
 * This class uses an interal queue that any app can call to load bitmaps from local files.
 *
 */
public class LocalBitmapLoaderHelper extends Thread
{

	private static final int QUEUE_MAX_SIZE = 12;
	private Queue<LocalBitmap> mFiles;
	private Handler mHandler;
	
	public LocalBitmapLoaderHelper()
	{
		mFiles = new LinkedList<LocalBitmap>();
		// The Handler binds to the Looper of the constructing thread, so the constructor must run
		// on a thread that has one. Listener callbacks run on that thread.
		mHandler = new Handler();
	}
	
	/**
	 * Load the bitmap image to memory.
	 * @param file the image file to decode
	 * @param listener notified on the handler's thread once the bitmap is decoded
	 */
	public void queueFile(File file, ILocalBitmapLoader listener)
	{
		LocalBitmap localBitmap = new LocalBitmap();
		localBitmap.mFile = file;
		localBitmap.mListener = listener;
		// The size is checked before the add, so the queue can hold up to 13 requests. When it
		// already holds 13, the oldest one is dropped and its listener is never called.
		if (queueSize() > QUEUE_MAX_SIZE)
		{
			queuePoll(); //remove the oldest request
		}
		queueAdd(localBitmap);
		synchronized(this)
		{
			notifyAll();
		}		
	}
	
	public void run()
	{
		while(true)
		{
			LocalBitmap localBitmap = null;

			if (queueSize() > 0)
			{
				localBitmap = queuePoll();
			}

			if (null!=localBitmap)
			{
				openBitmap(localBitmap);
			}

			try
			{
				// The empty check and wait() happen under the same lock that queueFile needs for
				// notifyAll, so a request added between the check and the wait cannot be missed.
				synchronized (this)
				{
					if (mFiles.size() == 0)
					{
						wait();
					}
				}
			}
            catch (InterruptedException e)
            {
                break;
            }
		}
	}
	
	private void openBitmap(LocalBitmap localBitmap)
	{
        try
        {
        	// decodeFile returns null for an unreadable file, and the listener then receives a
        	// null bitmap. On OutOfMemoryError, nothing is posted and the listener is never
        	// called.
        	localBitmap.mBitmap = BitmapFactory.decodeFile(localBitmap.mFile.getAbsolutePath());
        	BitmapLoaded bitmapLoaded = new BitmapLoaded(localBitmap);
        	mHandler.post(bitmapLoaded);
        }
        catch (OutOfMemoryError e)
        {
			e.printStackTrace();
		}
	}

	private int queueSize()
	{
		synchronized (this)
		{
			return mFiles.size();
		}
	}

	private void queueAdd(LocalBitmap localBitmap)
	{
		synchronized (this)
		{
			mFiles.add(localBitmap);	
		}
	}

	private LocalBitmap queuePoll()
	{
		synchronized (this)
		{
			return mFiles.poll();	
		}
	}

    public void start()
    {
        if (!this.isAlive())
        {
            super.start();
        }
    }

    public void interrupt()
    {
        super.interrupt();
        // Pending requests are cleared so that nothing queued is processed after the interrupt.
        synchronized (this)
        {
            mFiles.clear();
        }
    }

	private class LocalBitmap
	{
		File mFile;
		Bitmap mBitmap;
		ILocalBitmapLoader mListener;
	}
	private class BitmapLoaded implements Runnable
	{
		private LocalBitmap mLocalBitmap;

		public BitmapLoaded(LocalBitmap localBitmap)
		{
			mLocalBitmap = localBitmap;
		}

		public void run()
		{
			try
			{
				if (null != mLocalBitmap.mListener)
				{
					mLocalBitmap.mListener.onLocalBitmapLoaded(mLocalBitmap.mBitmap, mLocalBitmap.mFile);
				}

			}
            catch (Exception e)
            {
                e.printStackTrace();
            }
		}
	}

	public interface ILocalBitmapLoader
	{
		public void onLocalBitmapLoaded(Bitmap newBitmap, File newFile);
	}

}
