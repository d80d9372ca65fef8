/*
 * Lists check-ins, each with a place name and type icon, a short date, an optional quoted comment
 * and an optional large photo. A photo comes from an in-memory bitmap cache when present.
 * Otherwise it is decoded on pool threads from a local file, and it is downloaded first when the
 * URL starts with http and no local copy decodes. Each loaded bitmap travels in a Message to the
 * OnImageLoaded handler, which fades it into the row whose photo view still carries that media as
 * its tag and adds it to the cache. Photos load only between startThreads and stopThreads; outside
 * that window uncached photos stay blank.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CGDateHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.helpers.ImageHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;
import com.fendario.android.lib.common.helpers.ThreadPoolHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.utils.FIFOMap;

import java.io.File;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class CheckInListItemAdapter extends ListItemAdapter<MCheckIn> {

	private CGContext mAppContext = CGContext.getInstance();

	private Context mContext;
	
	private ImageManagerHelper mImageManagerHelper;
	/**
	 * Height of a photo: the shorter screen side divided by 1.7 and truncated, so a 720 x 1280
	 * screen gives 720 / 1.7 = 423 pixels.
	 */
	private int mPhotoHeight;
	private ThreadPoolHelper mThreadPoolHelper;
	/**
	 * Upper bound on the pixels of each decoded photo, a quarter of the screen area, passed to the
	 * down-sampling decoder.
	 */
	private int mMaxPhotoNumberPixels;
	private FIFOMap<String, Bitmap> mBitmapCache;
	private OnImageLoaded mOnImageLoaded;
	
	public CheckInListItemAdapter(Context context, int textViewResourceId, List<MCheckIn> objects, ListView listView) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mImageManagerHelper = new ImageManagerHelper();
		
		// set height of photo
		int w = ScreenSizeHelper.getWidth(context);
		int h = ScreenSizeHelper.getHeight(context);
		if(w<h){
			mPhotoHeight = (int) ((double) w / 1.7);
		} else {
			mPhotoHeight = (int) ((double) h / 1.7);
		}
		
		// init bitmap cache
		ActivityManager activityManager = (ActivityManager)context.getSystemService (Context.ACTIVITY_SERVICE);
		int memClass = activityManager.getMemoryClass ();
		// Sizing example: 720 x 1280 gives 230400 pixels, so sizeOfBitmap = 230400 * 4 / 1024 =
		// 900 KB at four bytes a pixel. A memory class of 64 gives 64 / 8 * 1024 = 8192, and 8192
		// / 900 = 9, so the map gets a capacity of 10.
		mMaxPhotoNumberPixels = w*h / 4;
		int sizeOfBitmap = (mMaxPhotoNumberPixels * 4) / 1024;
		// memClass is divided by 8 before the multiply, so a memory class below 8 yields 0 and the
		// capacity argument falls to 1.
		int maxSizeForCache = (memClass / 8 * 1024);
		int sizeOfCache = maxSizeForCache / sizeOfBitmap;
		mBitmapCache = new FIFOMap<String, Bitmap>(sizeOfCache+1);
		
		// init photo loader
		mOnImageLoaded = new OnImageLoaded(listView, mBitmapCache);
	}

	public void startThreads() {
		// Creates the pool that showPicture needs; until this runs, no uncached photo is loaded.
		mThreadPoolHelper = new ThreadPoolHelper(2,16);
	}
	
	public void stopThreads() {
		if(mThreadPoolHelper != null) {
			// After this, showPicture finds no pool and queues nothing.
			mThreadPoolHelper.interruptThreads();
			mThreadPoolHelper = null;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.check_in_list_item, null);
			viewHolder.photo = (ImageView)convertView.findViewById(R.id.photo);
			viewHolder.typeIcon = (ImageView)convertView.findViewById(R.id.typeIcon);
			viewHolder.title = (TextView)convertView.findViewById(R.id.title);
			viewHolder.date = (TextView)convertView.findViewById(R.id.date);
			viewHolder.comment = (TextView)convertView.findViewById(R.id.comment);
			viewHolder.commentLayout = (ViewGroup)convertView.findViewById(R.id.commentLayout);
			convertView.setTag(viewHolder);
		} else {
	        viewHolder = (ViewHolder) convertView.getTag();
	    }

		MCheckIn checkIn = getItem(position);
		
		// icon & title
		viewHolder.typeIcon.setImageDrawable(null);
		viewHolder.title.setText(null);
		if(checkIn.mPointOfInterest != null) {
			viewHolder.title.setText(checkIn.mPointOfInterest.name);
			int drawableId = getDrawableIdForPOIType(checkIn.mPointOfInterest);
			viewHolder.typeIcon.setImageResource(drawableId);
		}
		
		viewHolder.date.setText(null);
		if(checkIn.date != null) {
			String dateStr = CGDateHelper.getFormatedDateShort(mContext, checkIn.date);
			viewHolder.date.setText(dateStr);
		}

		// comment
		viewHolder.commentLayout.setVisibility(View.GONE);
		if(checkIn.comment != null && checkIn.comment.length()>0) {
			// Wrapped in typographic opening and closing double quotes.
			viewHolder.comment.setText("\u201C" + checkIn.comment + "\u201D");
			viewHolder.commentLayout.setVisibility(View.VISIBLE);
		}

		// photo
		viewHolder.photo.setImageBitmap(null);
		viewHolder.photo.setVisibility(View.GONE);
		ViewGroup.LayoutParams params = viewHolder.photo.getLayoutParams();
		params.height = mPhotoHeight;
		viewHolder.photo.setLayoutParams(params);
		if(checkIn.mPicture != null && checkIn.mPicture.largePicture != null && checkIn.mPicture.largePicture.length() > 0) {
			showPicture(checkIn.mPicture, viewHolder);
		}
		
		return convertView;
	}

	private void showPicture(MMedia photo, ViewHolder viewHolder) {
	    // Tagging the view with the media lets OnImageLoaded find this row later; once the row is
	    // recycled and retagged with other media, it no longer matches.
	    viewHolder.photo.setTag(photo);
	    viewHolder.photo.setVisibility(View.VISIBLE);
	    
	    // check if photo exists in cache
		Bitmap bitmap = getBitmapFromCache(photo.largePicture);
		if(bitmap != null) {
			viewHolder.photo.setImageBitmap(bitmap);
		} else {
			if(mThreadPoolHelper != null) {
				LoadImageAsyncRunnable loadImageAsyncRunnable = new LoadImageAsyncRunnable(photo, mOnImageLoaded);
				mThreadPoolHelper.execute(loadImageAsyncRunnable);
			}
		}
		
	}

	/**
	 * Load photo async
	 */
	private class LoadImageAsyncRunnable implements Runnable {

		MMedia photo;
		Handler handler;

		public LoadImageAsyncRunnable(MMedia aPhoto, Handler aHandler) {
			photo = aPhoto;
			handler = aHandler;
		}
		
		private Bitmap openDownSampleBitmap (String filename) {
        	return ImageHelper.createDownSampledBitmap(filename, mMaxPhotoNumberPixels);
        }
	    
	    public void run() {
			try {
				// The local file is tried first; only an http URL that yields no bitmap is
				// downloaded, saved so it maps to the same local path, and decoded again.
				Bitmap bitmap = openDownSampleBitmap(getLocalPhotoPath(photo.largePicture));
				if(bitmap == null && photo.largePicture.startsWith("http")) {
					try {
					    ByteArrayBuffer filedata = mImageManagerHelper.synchronousRequest(photo.largePicture);
                        mImageManagerHelper.saveLocally(photo.largePicture,filedata);
                        filedata.clear();
                        bitmap = openDownSampleBitmap(getLocalPhotoPath(photo.largePicture));
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				
				// A message is sent even when bitmap is null, and the handler then neither shows
				// nor caches anything.
				if(handler != null) {
					Bundle data = new Bundle();
					data.putSerializable("photo", photo);
					data.putParcelable("bitmap", bitmap);
					Message message = handler.obtainMessage();
					message.setData(data);
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
	    }
		
	}

	
	/**
	 * Triggered when an image has completed loading
	 */
	private static class OnImageLoaded extends Handler{


		ListView listView;
		FIFOMap<String, Bitmap> bitmapCache;
		
		public OnImageLoaded(ListView aListView, FIFOMap<String, Bitmap> aBitmapCache) {
			listView = aListView;
			bitmapCache = aBitmapCache;
		}
		
		  public void handleMessage(Message message) {
			  try {
		    	Bundle data = message.getData();
		    	if(data != null) {
			    	MMedia photo = (MMedia) data.getSerializable("photo");
			    	Bitmap bitmap = (Bitmap) data.getParcelable("bitmap");
			    	// Finds the photo view still tagged with this media; if the row has been
			    	// recycled there is none, yet the bitmap is still cached for later.
			    	ImageView imageView = (ImageView)listView.findViewWithTag(photo);
			    	if(bitmap != null && imageView != null) {
			    		fadeInPhoto(imageView, photo, bitmap);
			    	}
			    		
			    	if(photo.largePicture != null && bitmap != null) {
			    		bitmapCache.put(photo.largePicture, bitmap);
			    	}
		    	}

			} catch (Exception e) {
				e.printStackTrace();
			}	      	
	    }
		  
		  private void fadeInPhoto(ImageView aVenuePhotoImageView, MMedia photo, Bitmap bitmap) {
			  Animation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
			  // Fades from transparent to opaque over 300 ms after the bitmap is set.
			  fadeInAnim.setDuration(300);
			  aVenuePhotoImageView.setImageBitmap(bitmap);
			  aVenuePhotoImageView.startAnimation(fadeInAnim);
		  }
	}
	
	
	private static class ViewHolder {
		ImageView photo;
		ImageView typeIcon;
		TextView title;
		TextView date;
		TextView comment;
		ViewGroup commentLayout;
	}

	private String getLocalPhotoPath(String largePicture) {
		return mAppContext.mStorageManager.mMediaDir.getAbsolutePath() + File.separator + ImageManagerHelper.getImageFormatedName(largePicture);
	}

	private int getDrawableIdForPOIType(MPointOfInterest poi) {
		// type flags are checked in order of priority
		int drawableId = R.drawable.icon_check_in_attractions;
		
		if((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()){
			drawableId = R.drawable.icon_check_in_restaurants;
		}else if((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()){
			drawableId = R.drawable.icon_check_in_hotels;
		}else if((poi.pointOfInterestType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()){
			drawableId = R.drawable.icon_check_in_nightlife;
		}else if((poi.pointOfInterestType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()){
			drawableId = R.drawable.icon_check_in_shopping;
		}else if((poi.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()){
			drawableId = R.drawable.icon_check_in_attractions;
		}else if((poi.pointOfInterestType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()){
			drawableId = R.drawable.icon_check_in_attractions;
		}else if((poi.pointOfInterestType & 0x20000) == 0x20000){
			drawableId = R.drawable.icon_check_in_custompoi;
		}
		return drawableId;
	}
	
	

	/**
	 * Keyed by the large-picture URL, the same key OnImageLoaded uses when it stores a bitmap.
	 */
	private Bitmap getBitmapFromCache(String url) {
		return mBitmapCache.get(url);
	}

	public void update(List<MCheckIn> checkins) {
		// Replaces the whole list with checkins in their given order, then asks the list to
		// redraw.
		clear();
		for (MCheckIn item : checkins) {
			add(item);
		}
		notifyDataSetChanged();
	}
}
