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
import com.fendario.android.lib.cityguide.helpers.POIPhotoHelper;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.common.helpers.ThreadPoolHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POIPhotoGridAdapter is the adapter for a grid of POI photos.
 */
public class POIPhotoGridAdapter extends BaseAdapter {

	private GridView mGridView;
	
	private POIPhotoHelper mPOIPhotoHelper;
	
	private Map<String, SoftReference<Bitmap>> mBitmapCacheMap;
	
	private LayoutInflater mLayoutInflater;
	private List<MMedia> mPhotos;
	private ThreadPoolHelper mThreadPoolHelper;

    /**
     * Constructor for the POIPhotoGridAdapter class.
     * <p>
     * Create a LayoutInflater and store the photos of a POI to be displayed
     * inside the GridView view.
     * <p>
     */
	public POIPhotoGridAdapter(Context context, GridView gridView, List<MMedia> photos) 
	{
		mPhotos = photos;
		mGridView = gridView;
		mPOIPhotoHelper = new POIPhotoHelper();
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBitmapCacheMap = new HashMap<String, SoftReference<Bitmap>>();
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
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

    /**
     * Return an inflated the convertView View object.
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;
        if (convertView == null) {
        	viewHolder = new ViewHolder();

        	convertView = mLayoutInflater.inflate(R.layout.poi_photo_grid_item, null);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            convertView.setTag(viewHolder);
        } 
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        MMedia pic = mPhotos.get(position); 
        setImage(viewHolder, pic, position);
		
        return convertView;
	}

	/**
	 * Set each photo on the Grid.
	 */
	private void setImage(ViewHolder viewHolder, MMedia pic, int position) 
	{
		viewHolder.thumbnail.setTag(pic.smallPicture);
    	viewHolder.thumbnail.setImageDrawable(null);

    	SoftReference<Bitmap> softReferenceBitmap = mBitmapCacheMap.get(pic.smallPicture);
        Bitmap bitmap = null;
    	if (null != softReferenceBitmap) 
    	{
			bitmap = softReferenceBitmap.get();
			if (null != bitmap) 
			{
				viewHolder.thumbnail.setImageBitmap(bitmap);
			}
    	}

    	boolean storeLocally = false;
    	if (position <= POIPhotoHelper.NB_IMAGE_TO_STORE_LOCALLY)
    	{
            storeLocally = true;
    	}
        if (storeLocally)
        {
            bitmap = mPOIPhotoHelper.getPhotoLocally(pic.smallPicture);
        	if (null != bitmap) 
        	{
        		viewHolder.thumbnail.setImageBitmap(bitmap);

        		mBitmapCacheMap.put(pic.smallPicture, new SoftReference<Bitmap>(bitmap));

        		return;
        	}
        }

        if (null != mThreadPoolHelper) 
        {
            mThreadPoolHelper.execute(mPOIPhotoHelper.new GetPhotoRemotelyAndStoreLocallyRunnable(pic.smallPicture, 
            		storeLocally, new OnPhotoLoadedRemotly(mGridView, mBitmapCacheMap)));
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
	
	/**
	 * OnPhotoLoadedRemotly is a Handler that will be used in a 
	 * callback way to get the photo downloaded remotly and then
	 * finally set it in the correct view. Also will store in its
	 * internal cache map the bitmap, to catch that for when the 
	 * thumbnail view is scrolled down and up again.
	 */
    private static class OnPhotoLoadedRemotly extends Handler {
    	private GridView mGridView;
    	private Map<String, SoftReference<Bitmap>> mBitmapCacheMap;
    	
    	/**
    	 * Constructor for the OnPhotoLoadedRemotly class.
    	 * <p>
    	 * Stores the gridview and the bitmap cache map.
    	 * <p>
    	 */
    	public OnPhotoLoadedRemotly(GridView gridView, Map<String, SoftReference<Bitmap>> bitmapCacheMap) {
    		mGridView = gridView;
    		mBitmapCacheMap = bitmapCacheMap;
    	}
    	
    	/**
    	 * Get the parameters stored in the Bundle returned in the Message parameter.
    	 * Then set the remotly downloaded bitmap in the correct view and store in the
    	 * bitmapcache the bitmap. 
    	 * <p>
    	 * Call this method with the data set in a Bundle stored in a Message.
    	 * <p>
    	 */
        @Override
        public void handleMessage(Message msg) {
        	try {
	            Bundle data = msg.getData();

	            if (null != data) {
	            	String url = data.getString("url");
	
	                Bitmap bitmap = data.getParcelable("bitmap");

                    ImageView imageView = (ImageView) mGridView.findViewWithTag(url);
	                if (null != bitmap && null != imageView) {
	                	imageView.setImageBitmap(bitmap);
	                	
                    	mBitmapCacheMap.put(url, new SoftReference<Bitmap>(bitmap));
	                }
	            }
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }
    
}
