/*
 * Stores launcher thumbnails as PNG files in a thumbnails folder under the app's files directory
 * and keeps a 50-entry memory cache, overriding the storage hooks of ImageManagerHelper.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.fendario.android.lib.common.utils.FIFOMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LauncherImageManagerHelper extends ImageManagerHelper {

	private File mMediaDir;

	private Context mContext;
	
	@Override
	protected void init(){
		mMemoryCache = new FIFOMap<String, Bitmap>(50);
	}

	public LauncherImageManagerHelper(Context context) {
		mContext = context;
	}

	
	@Override
	public String getLocalImagePath(String url){
		File myDir = new File(mContext.getFilesDir().getAbsolutePath() + "/thumbnails");
		if(!myDir.exists()){
			myDir.mkdirs();
		}
		return  myDir.getAbsolutePath() + "/" + getImageFormatedName(url);
	}

	@Override
	protected void saveLocally(String url, Bitmap bitmap) {

		if(url == null || bitmap == null)
			return;

		FileOutputStream fos = null;
		try{
			String path = getLocalImagePath(url);

			fos = new FileOutputStream(path);
			// PNG is lossless, so the quality argument does not affect the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
			fos.flush();
			fos.close();                    

		}
		catch (Exception e){ 
			e.printStackTrace();
		}
		catch(OutOfMemoryError ex){
			ex.printStackTrace();
		}
		finally{
			if(fos != null){
				try{
					fos.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes an already formatted file name, not a URL, and resolves it in the same folder that
	 * getLocalImagePath uses; returns false when nothing was deleted.
	 */
	public boolean deleteImagesFromCache(String formatedName){
		//file Name format example: my_png.png

		String imgPath= mContext.getFilesDir().getAbsolutePath() + "/thumbnails/" + formatedName;
		File imgFile = new File(imgPath);
		return  imgFile.delete();
	} 

}
