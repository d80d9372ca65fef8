package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.views.ScalableImageView;
import com.fendario.android.lib.common.helpers.ImageHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;

import java.io.File;
import java.util.List;

/**
 * Photo gallery adapter show POI photos.
 */
public class PhotoGalleryAdapter extends ListItemAdapter<MMedia> {

	private CGContext mAppContext;
	private Gallery mGalleryView;
    private ImageManagerHelper mImageManagerHelper;
    private int mMaxPhotoNumberPixels;

    /**
     * Constructor for the PhotoGalleryAdapter class.
     * <p>
     * Also calculates the maximum capacity for a photo.
     * <p>
     */
	public PhotoGalleryAdapter(Context context, int textViewResourceId,	List<MMedia> objects, Gallery galleryView) {
		super(context, textViewResourceId, objects);
		
		mAppContext = CGContext.getInstance();
        mImageManagerHelper = new ImageManagerHelper();
        mGalleryView = galleryView;
        
        // Get the Screen size
        int width = ScreenSizeHelper.getWidth(context);
        int height = ScreenSizeHelper.getHeight(context);
        
        mMaxPhotoNumberPixels = width * height;
	}

	/**
     * Return an inflated the convertView View object.
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;
        if (convertView == null) 
        {
        	viewHolder = new ViewHolder();

        	ViewGroup v = (ViewGroup) mLayoutInflater.inflate(R.layout.photo_viewer, null);

        	viewHolder.scalableImageView = (ScalableImageView) v.findViewById(R.id.photo);            
        	viewHolder.loading = (ProgressBar) v.findViewById(R.id.loading);

        	convertView = v;
        	convertView.setTag(viewHolder);
        } 
        else 
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        MMedia pic = null;
		try {
			pic = getItem(position);
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		if (null != pic)
		{
	        setImage(viewHolder, pic);
		}
		
        return convertView;
	}

	/**
	 * Set a specific photo.
	 */
	private void setImage(ViewHolder viewHolder, MMedia pic)
	{
		try {
	        Bitmap bitmap = null;
	        String picturePath = (mAppContext.mStorageManager.mMediaDir.getAbsolutePath() + File.separator + ImageManagerHelper.getImageFormatedName(pic.largePicture));
	        bitmap = ImageHelper.createDownSampledBitmap(picturePath, mMaxPhotoNumberPixels);
			
			if (null != bitmap)
			{
        		viewHolder.scalableImageView.setTag(null);
        		viewHolder.loading.setTag(null);
        		viewHolder.loading.setVisibility(View.GONE);
        		viewHolder.scalableImageView.setImageBitmap(bitmap);
			}
			else
			{
				if (pic.largePicture.startsWith("http"))
				{
    				viewHolder.scalableImageView.setTag(pic);
	        		viewHolder.loading.setTag("loading_" + pic);
	        		viewHolder.loading.setVisibility(View.VISIBLE);

    				mImageManagerHelper.getRemotely(pic.largePicture, 
			        		pic, true, false,
			        		new ImageDownloader());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		catch (OutOfMemoryError outOfMemoryError) {
			outOfMemoryError.printStackTrace();
		}
	}
	
	/**
	 * ViewHolder contains a ImageView thumbnail that will be
	 * used to store the POI image in it.
	 */
	private static class ViewHolder 
	{
		ScalableImageView scalableImageView;  
		ProgressBar loading;
    }

	/**
	 * Image downloader implements:
	 * <p>
	 * - onMediaLoaded. This method receives the MMedia object that corresponds
	 * 					to the bitmap downloaded, then gets the ImageView from
	 * 					the photo gallery that corresponds to that MMedia object
	 * 					and finally set the bitmap in that ImageView.
	 * <p>
	 */
    private class ImageDownloader implements ImageManagerHelper.IImageDownloader 
    {
	    	@Override
	    	public void onMediaLoaded(Bitmap bitmap,
	    			String keyUrl, Object object) {
	    		try
	    		{
		    		MMedia pic = (MMedia)object;
		    		
	        		ImageView imageView = (ImageView) mGalleryView.findViewWithTag(pic);
	        		ProgressBar loading = (ProgressBar) mGalleryView.findViewWithTag("loading_" + pic);
	        		if (null != loading)
	        		{
	        			loading.setVisibility(View.GONE);
	        		}
	        		if (null != imageView && null != bitmap)
	        		{
	        			imageView.setImageBitmap(bitmap);
	        		}
	    		}
	    		catch (Exception ex)
	    		{
	    			ex.printStackTrace();
	    		}
	    	}
    }
}
