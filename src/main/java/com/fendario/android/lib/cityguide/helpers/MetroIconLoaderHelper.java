/*
 * Renders the transit-line image for a stop on a background worker and hands the result back
 * through a Handler. getIcon wraps the listener in a Handler and constructs the loader, whose
 * constructor queues it on ThreadsExecutionManager at the given priority. run either reuses the
 * last stop held in a static one-entry cache or draws a new image. It then posts success or error
 * and reports completion to the manager.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.common.helpers.ThreadsExecutionManager;

public class MetroIconLoaderHelper implements Runnable {
	
	public interface IMetroIconGenerator{
		void onIconLoaded(Bitmap bitmap, int extraNumber, Object tag);
	}
	private Handler mHandler = null;
	
	private MTransitStop mTransitStop = null;

	private boolean mShouldCache = true;

	private static MTransitStop mTransitCachedStop = null; // Last rendered stop, reused when the same stop is requested again
	
	private static final int DID_ERROR = 0;
	private static final int DID_SUCCEED = 1;
	
	public static void getIcon(MTransitStop transitStop, final Object tag, final boolean shouldCache, final int priority, final IMetroIconGenerator listener) {

		// A Handler built without a Looper binds to the calling thread, so getIcon must be called
		// from a thread that has a Looper, and the listener runs on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case DID_SUCCEED:
					Bitmap bitmap = (Bitmap)message.obj;
					if (listener != null){
						listener.onIconLoaded(bitmap, message.arg1, tag);
					}
					break;
				case DID_ERROR:
					if (listener != null){
						listener.onIconLoaded(null, 0, tag);
					}
					break;
				default:
					break;
				}
			}
		};
		
		new MetroIconLoaderHelper(handler, transitStop, shouldCache, priority);
	}
	
	public MetroIconLoaderHelper(Handler h, MTransitStop transitStop, int priority){
		this(h, transitStop, true, priority);
	}

	/**
	 * Queuing happens in the constructor, so creating an instance is enough to schedule it.
	 */
	private MetroIconLoaderHelper(Handler h, MTransitStop transitStop, boolean shouldCache, int priority){
		mHandler = h;
		mTransitStop = transitStop;
		mShouldCache = shouldCache;
		ThreadsExecutionManager.getInstance().push(this, priority);
	}
	
	@Override
	public void run() {
		try {
			int moreLinesCount = 0;
				// Can the cached stop's image be reused?
			if (mShouldCache && mTransitCachedStop != null && mTransitCachedStop.stopId == mTransitStop.stopId){
				mHandler.sendMessage(Message.obtain(mHandler, DID_SUCCEED, mTransitCachedStop.mMoreLinesCount, 0, mTransitCachedStop.mLinesImage));
			} else {
				// Draws into the stop's mLinesImage, which is what gets sent below, and returns
				// the count passed as arg1.
				moreLinesCount = DrawableHelper.setTransitLinesImage(CGContext.getInstance().mContext, mTransitStop, 0, 0, true);
				
				Thread.sleep(50);
				
				if (mShouldCache) {
					mTransitCachedStop = mTransitStop;
				}
				mHandler.sendMessage(Message.obtain(mHandler, DID_SUCCEED, moreLinesCount, 0, mTransitStop.mLinesImage));
			}
	
		} catch(Exception e) {
			// Errors reach the listener as a null bitmap and a zero count.
			mHandler.sendMessage(Message.obtain(mHandler, DID_ERROR, e));
		} catch(OutOfMemoryError e) {
			mHandler.sendMessage(Message.obtain(mHandler, DID_ERROR, e));
		}
		// Reached after success or after a caught failure, so the manager hears that each run has
		// finished.
		ThreadsExecutionManager.getInstance().didComplete(this);
	}

	
}
