/*
 * Fills a GridView with photo thumbnails. Each cell first shows a bitmap from the soft-reference
 * cache if one is still held, then queues a LoadImageAsyncRunnable on the thread pool. That job
 * reads the image from local storage or, for an http address, downloads and saves it first. It
 * then posts the bitmap and the MMedia in a Bundle to an OnImageLoaded handler. The handler finds
 * the thumbnail tagged with that MMedia, sets the bitmap and caches it under smallPicture. Jobs
 * are queued only between startThreads and stopThreads; with no pool, cells show cached bitmaps
 * only.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.common.helpers.ThreadPoolHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * PhotoGridAdapter is the adapter of a grid view that shows photos.
 */
public class PhotoGridAdapter extends BaseAdapter {

	private GridView mGridView;
	private ImageManagerHelper mImageManagerHelper;
    private LayoutInflater mLayoutInflater;
    private List<MMedia> mPhotos;
    private ThreadPoolHelper mThreadPoolHelper;
    /**
     * Keyed by MMedia.smallPicture and shared with every OnImageLoaded handler. Soft references
     * let the system reclaim bitmaps, so a lookup can find an entry whose bitmap is gone.
     */
    private Map<String, SoftReference<Bitmap>> mBitmapCacheMap;

    /**
     * Constructor for the PhotoGridAdapter class.
     * <p>
     * Create a LayoutInflater and store the photos of a POI to be displayed
     * inside the GridView view.
     * <p>
     */
	public PhotoGridAdapter(Context context, GridView gridView, List<MMedia> photos) 
	{
		mPhotos = photos;
		mGridView = gridView;

		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBitmapCacheMap = new HashMap<String, SoftReference<Bitmap>>();
        mImageManagerHelper = new ImageManagerHelper();
	}

	/**
     * Start the threads that will be used to get the images from the local storage or remotely.
     */
    public void startThreads() {
        mThreadPoolHelper = new ThreadPoolHelper(3, 100);
    }

    /**
     * Stop the threads that are getting the images.
     */
    public void stopThreads() {
        if (mThreadPoolHelper != null) {
            // Nulling the pool after interrupting it makes setImage stop queuing jobs until
            // startThreads is called again.
            mThreadPoolHelper.interruptThreads();
            mThreadPoolHelper = null;
        }
    }

	@Override
	public int getCount() 
	{
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns null instead of throwing for an out-of-range position, e.g. position 5 with 5
		// photos.
		MMedia media = null;
		try
		{
			media = mPhotos.get(position);
		}
		catch (IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
		return media;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Return an inflated convertView View object.
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;

		if (convertView == null) 
        {
        	viewHolder = new ViewHolder();

        	convertView = mLayoutInflater.inflate(R.layout.poi_photo_grid_item, null);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            convertView.setTag(viewHolder);
        } 
        else 
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // Unlike getItem, this access is not guarded, so an out-of-range position throws here.
        MMedia pic = mPhotos.get(position); 
        if (null != pic)
        {
            setImage(viewHolder, pic, position);
        }
		
        return convertView;
	}

	/**
	 * Set each photo on the Grid.
	 */
	private void setImage(ViewHolder viewHolder, MMedia photo, int position) 
	{
    	// Clears what a recycled cell showed for its previous photo before the new one is looked
    	// up.
    	viewHolder.thumbnail.setImageDrawable(null);

		// Check that string is not empty.
		if (null == photo.smallPicture || 0 == photo.smallPicture.length()) {
			return;
		}

		// The tag is what OnImageLoaded matches with findViewWithTag. When the cell is reused for
		// another photo the tag changes, so a late result for the old photo no longer finds this
		// cell.
		viewHolder.thumbnail.setTag(photo);

    	SoftReference<Bitmap> softReferenceBitmap = mBitmapCacheMap.get(photo.smallPicture);

    	Bitmap bitmap = null;
    	if (null != softReferenceBitmap)
    	{
    		bitmap = softReferenceBitmap.get();
    		if (null != bitmap)
    		{
        		viewHolder.thumbnail.setImageBitmap(bitmap);
    		}
    	}

    	// Queued even when the cache already supplied a bitmap, so the handler sets the image
    	// again and refreshes the cache entry.
    	if (null != mThreadPoolHelper) 
        {
    		// The handler is created on the thread calling getView, so handleMessage runs on that
    		// thread's looper rather than on the pool thread.
    		mThreadPoolHelper.execute(new LoadImageAsyncRunnable(photo, new OnImageLoaded(mGridView, mBitmapCacheMap)));
        }
	}

    private class LoadImageAsyncRunnable implements Runnable {
        MMedia photo;
        Handler handler;

        public LoadImageAsyncRunnable(MMedia aPhoto, Handler aHandler) {
            photo = aPhoto;
            handler = aHandler;
        }

        @Override
        public void run() {
            try {
                // Local storage is tried first; a remote request is made only when this returns
                // null.
                Bitmap bitmap = mImageManagerHelper.getLocally(photo.smallPicture);
                if (bitmap == null) {
                    // Only addresses starting with "http" are downloaded; any other missing image
                    // leaves bitmap null.
                    if (photo.smallPicture.startsWith("http")) {
                        ByteArrayBuffer byteArray = null;
                        try {
                            byteArray =	mImageManagerHelper.synchronousRequest(photo.smallPicture);
                            mImageManagerHelper.saveLocally(photo.smallPicture, byteArray);
                            // The bitmap is read back from the saved copy rather than decoded from
                            // the downloaded bytes.
                            bitmap = mImageManagerHelper.getLocally(photo.smallPicture);

                            byteArray.clear();
                        } catch (Exception ex) {
                            // A failed download or save leaves bitmap null, but the message below
                            // is still sent.
                            ex.printStackTrace();
                        }
                    }
                }

                // The message is sent even when bitmap is null; OnImageLoaded then leaves the view
                // and cache untouched.
                if (handler != null) {
                    Bundle data = new Bundle();
                    data.putParcelable("bitmap", bitmap);
                    data.putSerializable("photo", photo);
                    Message msg = handler.obtainMessage();
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            }
        }
    }

	/**
	 * ViewHolder contains a ImageView thumbnail that will be
	 * used to store the POI image in it.
	 */
	private static class ViewHolder 
	{
        ImageView thumbnail;
    }

    private static class OnImageLoaded extends Handler {

        GridView gridView;
        Map<String, SoftReference<Bitmap>> bitmapCacheMap;

        public OnImageLoaded(GridView aGridView, Map<String, SoftReference<Bitmap>> aBitmapCacheMap) {
            gridView = aGridView;
            bitmapCacheMap = aBitmapCacheMap;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle data = msg.getData();

                if (null != data) {
                    MMedia photo = (MMedia) data.getSerializable("photo");
                    Bitmap bitmap = data.getParcelable("bitmap");

                    // findViewWithTag compares with equals, so it returns null when no visible
                    // cell is still tagged with this photo.
                    ImageView imageView = (ImageView) gridView.findViewWithTag(photo);
                    if (null != bitmap && null != imageView) {
                        imageView.setImageBitmap(bitmap);
                    }
                    // The cache is filled even when no cell was found, so the bitmap is ready when
                    // the photo scrolls back into view.
                    if (photo != null && photo.smallPicture != null && bitmap != null)
                    {
                        bitmapCacheMap.put(photo.smallPicture, new SoftReference<Bitmap>(bitmap));
                    }
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
