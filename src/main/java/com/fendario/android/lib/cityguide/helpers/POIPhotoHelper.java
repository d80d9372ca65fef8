/*
 * Fetches point-of-interest photo listings from the CityGuide Thrift service, caches those
 * listings as serialized files, and downloads, stores, decodes and prunes the photo image files
 * themselves. Listing data flows from getPhotos into a POIPhotoContainerIO, which callers can
 * persist with cachePhotosResponse and reload with getPhotosResponseFromCache. Image bytes come
 * from synchronousRequest. That call runs off the main thread, either inside the AsyncTask behind
 * getPhotoRemotely or inside the Runnable. The bytes are written by storePhotoLocally under the
 * same URL-derived file name that getPhotoLocally and setPhotoLastModifiedDate use. The cleanup
 * thread deletes old image files by last-modified time, so refreshing that time keeps a photo
 * cached.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.io.POIPhotoContainerIO;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MPicture;
import com.fendario.android.lib.cityguide.models.MTAUser;
import com.fendario.android.lib.common.services.thrift.TProtocolService;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.Options;
import com.fendario.android.lib.common.services.thrift.gen.PictureSize;
import com.fendario.android.lib.common.services.thrift.gen.TAPhoto;
import com.fendario.android.lib.common.services.thrift.gen.TAPhotoList;
import com.fendario.android.lib.common.utils.FileSerializerUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

public class POIPhotoHelper {
	private CGContext mAppContext;
	private static final String PHONE_STORAGE_FOLDER_NAME = "poi_photos";
	public  static final int NB_IMAGE_TO_STORE_LOCALLY = 20;
	/**
	 * Age in whole days beyond which an image file may be deleted by the cleanup thread, when it
	 * is not among the newest files it keeps.
	 */
	private static final int STORAGE_NB_DAYS_PHOTO_EXPIRE = 15;
    /**
     * Cleanup only acts once the image folder holds more than this many files, and the newest 70
     * percent of this number, 700 files, are never deleted.
     */
    private static final int STORAGE_FOLDER_MAX_NB_PHOTO = 1000;
    private String mApiThriftUrl;

    
    /**
     * Reads the Thrift endpoint once from the shared configuration; every getPhotos call on this
     * instance uses it.
     */
    public POIPhotoHelper() {
        mAppContext = CGContext.getInstance();
        mApiThriftUrl = mAppContext.mConfig.getProperty("API_THRIFT_URL");
    }
    
	/**
	 * Requests one page (offset, limit) of photos for the point of interest and turns each TAPhoto
	 * into an MPicture with both size URLs and the uploader name. The paging fields and list are
	 * set only after the whole loop succeeds. On any exception or OutOfMemoryError, the caller
	 * still gets a non-null container, but its fields were never assigned.
	 */
	public POIPhotoContainerIO getPhotos(int pointOfInterestServerId, int offset, int limit) {
		POIPhotoContainerIO container = new POIPhotoContainerIO();
		ArrayList<MMedia> pictures = new ArrayList<MMedia>();
		
        try {
            // A new client and HTTP protocol are built on each call, so no connection is kept
            // between calls.
            CityGuideService.Client cityGuideClient = new CityGuideService.Client(
                    TProtocolService.getHttpProtocol(CityGuideService.class, mApiThriftUrl));

            Options options = new Options();
            options.setOffset(offset);
            options.setLimit(limit);
            TAPhotoList photos = cityGuideClient.getPhotos(pointOfInterestServerId, options);
            Log.i("", "getPhotos() Photos size = " + photos.photos.size());
            for (TAPhoto photo : photos.photos) {
            	MPicture picture = new MPicture();
            	picture.mediaId = photo.getObjId();
            	picture.publishedDate = photo.getPublishedDate();
            	picture.title = photo.getTitle();
            	
            	PictureSize smallPicture = photo.getSmall();
            	picture.smallPicture = smallPicture.getUrl();
            	PictureSize largePicture = photo.getLarge();
            	picture.largePicture = largePicture.getUrl();
            	
            	picture.mTAUser = new MTAUser();
            	picture.mTAUser.username = photo.getUsername();
            	
            	pictures.add(picture);
            }
            
            container.mLimit = photos.limit;
            container.mOffset = photos.offset;
            container.mTotal = photos.total;
            container.mPhotos = pictures;
        } catch (Exception e) {
        	e.printStackTrace();
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
		}
		return container;
	}
	
	/**
	 * Reads back a listing stored by cachePhotosResponse from the file photos_<id> in the
	 * poi_photos folder under the storage file dir; returns null if reading or the cast throws.
	 */
	public POIPhotoContainerIO getPhotosResponseFromCache(int poiServerId) {
		POIPhotoContainerIO container = null;
		try {
			CGContext appContext = CGContext.getInstance();
			File photosFolder = new File(appContext.mStorageManager.getFileDir().getAbsolutePath() + "/" + PHONE_STORAGE_FOLDER_NAME);

			String name = "photos_" + poiServerId;
			container = (POIPhotoContainerIO)FileSerializerUtil.get(new File(photosFolder.getAbsolutePath() + "/" + name));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return container;
	}
	
	/**
	 * Writes the listing under the same name getPhotosResponseFromCache reads, creating the
	 * poi_photos folder first if needed; a null response writes nothing.
	 */
	public void cachePhotosResponse(POIPhotoContainerIO response, int poiServerId) {
		if (response != null) {
			CGContext appContext = CGContext.getInstance();
			File photosFolder = new File(appContext.mStorageManager.getFileDir().getAbsolutePath() + "/" + PHONE_STORAGE_FOLDER_NAME);

			String name = "photos_" + poiServerId;
			if (!photosFolder.exists()) {
				photosFolder.mkdirs();
			}
			
			File cacheFolder = new File(photosFolder, name);
			FileSerializerUtil.store(cacheFolder, response);
		}
	}
	
	
	/**
	 * Decodes the image file stored for this URL, returning null when no file exists or decoding
	 * runs out of memory.
	 */
	public Bitmap getPhotoLocally(String url) {
		File photosFolder = mAppContext.mStorageManager.mMediaPOIPhotos;
        
		// The name comes from ImageManagerHelper.getImageFormatedName, the same mapping
		// storePhotoLocally uses, so a URL downloaded with storing enabled is found here.
		File imagePathFile = new File(photosFolder.getAbsolutePath() + "/" + ImageManagerHelper.getImageFormatedName(url));
		
		if (imagePathFile.exists()) {
			try {
				return BitmapFactory.decodeFile(imagePathFile.getAbsolutePath());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return null;
    }
	
	/**
	 * Sets the stored image's modification time, which the cleanup thread uses both to order files
	 * and to measure their age in days; for a missing file setLastModified creates nothing.
	 */
	public void setPhotoLastModifiedDate(String url, long date) {
		try {
			File photosFolder = mAppContext.mStorageManager.mMediaPOIPhotos;
			File imagePathFile = new File(photosFolder.getAbsolutePath() + "/" + ImageManagerHelper.getImageFormatedName(url));
			imagePathFile.setLastModified(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the download at once and returns the running task so the caller can keep or cancel
	 * it; the listener runs on the main thread when the task ends.
	 */
	public AsyncTask<Void, Void, Bitmap> getPhotoRemotely(String url, boolean saveLocally, PhotoLoadedListerner listener) {
		AsyncTask<Void, Void, Bitmap> task = new GetPhotoRemotelyAndStoreLocally(url, saveLocally, listener);
		task.execute();
		return task;
	}
	
	/**
	 * Keeps the first entry for each key and removes later repeats from the given list itself,
	 * which is also returned. The key is the small URL, or the large URL when the small one is
	 * null. For example, entries with small URLs a, null (large a) and b leave the first and
	 * third. Removal goes through removeAll, so matching uses the entries' equals.
	 */
	public static ArrayList<MMedia> removeDuplicatedPhotos(ArrayList<MMedia> picturesArray) {
		Set<String> attributesMap = new HashSet<String>();
        List<MMedia> duplicates = new ArrayList<MMedia>();
        String attribute;
        for (MMedia p : picturesArray) {
            if (p.smallPicture == null) {
                attribute = p.largePicture;
            } else {
                attribute = p.smallPicture;
            }
            if (attributesMap.contains(attribute)) {
                duplicates.add(p);
            }
            attributesMap.add(attribute);
        }
        picturesArray.removeAll(duplicates);
        return picturesArray;
	}
	
	/**
	 * Downloads the URL's whole body into memory and blocks the calling thread; both loaders below
	 * call it from background threads. It never returns null and throws on any connection or read
	 * failure.
	 */
	public ByteArrayBuffer synchronousRequest(String url) throws Exception {
		
		URL imageUrl = new URL(url);
        URLConnection ucon = imageUrl.openConnection();
        // Only connecting is limited, to 5000 ms; no read timeout is set here.
        ucon.setConnectTimeout(5000);
        ucon.connect();
        InputStream is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is, 8192);  

        ByteArrayBuffer baf = new ByteArrayBuffer(128);
        try {
            int current = 0;
            // Bytes are read one at a time from the 8192-byte buffered stream and appended to a
            // buffer that starts at 128 bytes and grows as needed.
            while ((current = bis.read()) != -1) {  
                baf.append((byte) current);  
            }
        } finally {
            // Closing the buffered stream in finally also closes the connection's input stream
            // when reading fails.
            bis.close();
        }
        return baf;
	}
	
	/**
	 * Writes the downloaded bytes to the image folder under the URL-derived name, creating the
	 * folder if needed; the stream is closed in finally.
	 */
	private void storePhotoLocally(String url, ByteArrayBuffer baf) throws Exception {
		File photosFolder = mAppContext.mStorageManager.mMediaPOIPhotos;
		
		if (!photosFolder.exists()) {
			photosFolder.mkdirs();
		}
        
		File imagePathFile = new File(photosFolder.getAbsolutePath() + "/" + ImageManagerHelper.getImageFormatedName(url));
		FileOutputStream fos = new FileOutputStream(imagePathFile);
		try {
			fos.write(baf.toByteArray());
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Returns immediately, because the cleanup thread starts itself in its constructor.
	 */
	public static void cleanPhotosCacheFolder(CGContext appContext) {
        new CleanPhotosCacheFolder(appContext.mStorageManager.mMediaPOIPhotos);
	}
	
	public static interface PhotoLoadedListerner {
		public void onPhotoLoaded(String url, Bitmap bitmap);
	}
	
	/**
	 * Backs getPhotoRemotely: it downloads in doInBackground and reports on the main thread in
	 * onPostExecute.
	 */
	private class GetPhotoRemotelyAndStoreLocally extends AsyncTask<Void, Void, Bitmap> {

		private String mUrl;
		private PhotoLoadedListerner mListener;
		private boolean mStoreLocally;
		
		GetPhotoRemotelyAndStoreLocally(String url, boolean storeLocally, PhotoLoadedListerner listener) {
			mUrl = url;
			mListener = listener;
			mStoreLocally = storeLocally;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				Bitmap bitmap = null;
				ByteArrayBuffer byteBuffer = synchronousRequest(mUrl);
				if (byteBuffer != null) {
					if (mStoreLocally) {
						// Bytes are stored before decoding, so a file is written even if the data
						// then fails to decode.
						storePhotoLocally(mUrl, byteBuffer);
					}
					// decodeByteArray yields null for data that is not an image, and that null is
					// passed on to the listener.
					bitmap = BitmapFactory.decodeByteArray(byteBuffer.toByteArray(), 0, byteBuffer.length());
					byteBuffer.clear();
				}
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			// Any failure, including running out of memory, ends with a null bitmap instead of an
			// exception.
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			
			// The listener is called for failures too, with a null bitmap, so callers must check
			// it.
			if (mListener != null) {
				mListener.onPhotoLoaded(mUrl, bitmap);
			}
		}
	}
	
	/**
	 * Same download, store and decode steps as the AsyncTask, for callers that run it on their own
	 * thread and get the result as a Handler message.
	 */
	public class GetPhotoRemotelyAndStoreLocallyRunnable implements Runnable {
	    private String mUrl;
	    private Handler mHandler;
	    private boolean mStoreLocally;
	    
	    public GetPhotoRemotelyAndStoreLocallyRunnable(String url, boolean storeLocally, Handler handler) {
	        mUrl = url;
	        mStoreLocally = storeLocally;
	        mHandler = handler;
	    }
	    
        public void run() {
            try {
                Bitmap bitmap = null;
                ByteArrayBuffer byteBuffer = synchronousRequest(mUrl);
                if (byteBuffer != null) {
                    if (mStoreLocally) {
                        storePhotoLocally(mUrl, byteBuffer);
                    }
                    bitmap = BitmapFactory.decodeByteArray(byteBuffer.toByteArray(), 0, byteBuffer.length());
                    byteBuffer.clear();

                    // The message with the url and bitmap keys is sent only after a download
                    // succeeds; on an exception the handler receives nothing.
                    if (mHandler != null) {
                        // Set the data/image
                        Bundle data = new Bundle();
                        data.putString("url", mUrl);
                        data.putParcelable("bitmap", bitmap);
                        
                        // Create a message to pass it in a specific format for the handler
                        Message message = mHandler.obtainMessage();
                        message.setData(data); // attach the data
                        mHandler.sendMessage(message); // Send the message
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }	
	
	/**
	 * Low-priority thread that trims the image folder; it starts itself as soon as it is
	 * constructed.
	 */
	private static class CleanPhotosCacheFolder extends Thread {

		File mPhotosFolder;
		
		public CleanPhotosCacheFolder(File photosFolder) {
			mPhotosFolder = photosFolder;
			this.setPriority(Thread.MIN_PRIORITY);
			this.start();
		}
		
		public void run() {
			try {
				File[] photos = mPhotosFolder.listFiles();
				if (photos != null && photos.length != 0 
						&& photos.length > STORAGE_FOLDER_MAX_NB_PHOTO) {
					// Arrays.asList returns a view backed by the array, so the sort below also
					// reorders listPhotos.
					List<File> listPhotos = Arrays.asList(photos);
					// Newest first
					Arrays.sort(photos, new Comparator<File>() {
	
						@Override
						public int compare(File f1, File f2) {
							int comparision = Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			    			// Negating the comparison puts the most recently modified files first.
			    			return comparision * (-1);
						}

					});
					
			    	Log.i("", "CleanPOIPhotosCacheFolder  nb files = " + listPhotos.size());
			    	
			    	// Skips the newest 700 files and examines the rest: with 1200 files, indices
			    	// 700 to 1199, so 500 files, are checked.
			    	List<File> filesToDelete = listPhotos.subList(((int)(STORAGE_FOLDER_MAX_NB_PHOTO * .7)), 
			    			listPhotos.size());
			    	int countFilesDeleted = 0;
			    	for (File photo : filesToDelete) {
				    	// Whole days since modification, using integer division; because the check
				    	// is strictly greater than 15, a file is deleted only from its 16th full
				    	// day on.
				    	long diffInDays = (System.currentTimeMillis() - photo.lastModified())/(1000*60*60*24);
				    	if (diffInDays > STORAGE_NB_DAYS_PHOTO_EXPIRE) {
				    		photo.delete();
				    		countFilesDeleted += 1;
				    	}
				    }
			    	Log.i("", "CleanPOIPhotosCacheFolder  nb files deleted = " + countFilesDeleted);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
