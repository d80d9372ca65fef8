/*
 * Runs a background thread that writes queued bitmaps to files as JPEG. It has no size limit and
 * no completion callback. queueFile adds a request and notifies the thread. run saves requests in
 * FIFO order and waits on this object's monitor when the queue is empty. An interrupt ends the
 * loop and drops pending requests.
 */
package com.fendario.android.lib.common.helpers;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Helper to save local files to device storage.<br/>
 * This class uses an interal queue that any app can call to save bitmap to local files.
 *
 */
public class LocalBitmapSaverHelper extends Thread
{

	private Queue<LocalBitmap> mFiles;
	
	public LocalBitmapSaverHelper()
	{
		mFiles = new LinkedList<LocalBitmap>();
	}
	
	public void queueFile(File file, Bitmap bitmap)
	{
		LocalBitmap localBitmap = new LocalBitmap();
		localBitmap.mFile = file;
		localBitmap.mBitmap = bitmap;
		queueAdd(localBitmap);
		synchronized(this)
		{
			// notify() wakes the single worker thread, which is the only thread that waits on this
			// monitor.
			notify();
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
				saveBitmap(localBitmap);
			}

			try
			{
				synchronized(this)
				{
					if (mFiles.size() == 0)
					{
						wait();
					}
				}
			}
			catch(InterruptedException e)
			{
				break;
			}
		}
	}
	
	private void saveBitmap(LocalBitmap localBitmap)
	{
        try
        {
        	if (null != localBitmap.mBitmap)
        	{
        		// Parent directories are created only when the target file does not exist yet. An
        		// existing file is overwritten in place.
        		if (!localBitmap.mFile.exists())
        		{
        			String directory = localBitmap.mFile.getParent();
        			new File(directory).mkdirs();
        		}
                FileOutputStream file = new FileOutputStream(localBitmap.mFile);
                try
                {
                // If the bitmap was recycled after it was queued, the file is still created or
                // truncated, but nothing is written to it.
                if (null!=localBitmap.mBitmap && !localBitmap.mBitmap.isRecycled())
                {
                	localBitmap.mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, file);
                }
                file.flush();
                }
                finally
                {
                // The stream is closed even when compress or flush throws. The exception is then
                // printed by the outer catch, and the request is dropped.
                file.close();
                }
        	}
        }
        catch (Exception e)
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
        synchronized (this)
        {
            mFiles.clear();
        }
    }

	private class LocalBitmap
	{
		File mFile;
		Bitmap mBitmap;
	}

}
