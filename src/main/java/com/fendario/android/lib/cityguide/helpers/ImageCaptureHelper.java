package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.common.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a check-in picture from the camera or the gallery and writes the resized copies that are
 * shown and uploaded.
 */
public class ImageCaptureHelper {

	private static final int REQUEST_CODE_CAMERA = 10001;
	private static final int REQUEST_CODE_GALLERY = 10002;
	private static final int JPEG_QUALITY = 85;

	/** EXIF tags kept on the resized copies; the orientation is not, as their pixels are upright. */
	private static final String[] EXIF_TAGS = { ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF };

	/** The file the camera was asked to write; it becomes the check-in's file once the capture succeeds. */
	private static File mCaptureFile;

	/**
	 * The task the check-in screens run once a picture has been picked.
	 */
	public static abstract class LoadThumbnailAsyncTask extends AsyncTask<Void, Void, Void> {
	}

	/**
	 * Asks for the picture source (R.array.select_sources: camera, gallery) and starts it; the
	 * result comes back through handleActivityResult.
	 */
	public static void showImageSourcesPopup(final Activity activity, MCheckIn checkIn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.sources);
		builder.setItems(R.array.select_sources, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startCamera(activity);
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_picture)),
							REQUEST_CODE_GALLERY);
				}
			}
		});
		builder.show();
	}

	/**
	 * Sets the picked picture on the check-in and runs the task. Other request codes and cancelled
	 * picks leave the check-in as it was.
	 */
	public static void handleActivityResult(Activity activity, MCheckIn checkIn, int requestCode, int resultCode, Intent data,
			LoadThumbnailAsyncTask task) {
		if (requestCode != REQUEST_CODE_CAMERA && requestCode != REQUEST_CODE_GALLERY) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_CAMERA && mCaptureFile != null) {
				mCaptureFile.delete();
				mCaptureFile = null;
			}
			return;
		}

		File imageFile = null;
		if (requestCode == REQUEST_CODE_CAMERA) {
			imageFile = mCaptureFile;
			mCaptureFile = null;
		} else if (data != null && data.getData() != null) {
			imageFile = copyPickedImage(activity, data.getData());
		}

		if (imageFile != null && imageFile.exists()) {
			checkIn.mImageFile = imageFile;
			task.execute();
		}
	}

	/**
	 * Degrees the picture must be turned clockwise to stand upright, from its EXIF orientation.
	 */
	public static float rotationForImage(Context context, Uri uri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			ExifInterface exif = new ExifInterface(in);
			in.close();
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90f;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180f;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270f;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0f;
	}

	public static String getNameForLargeImage(File imageFile) {
		return getBaseName(imageFile) + "_large.jpg";
	}

	public static String getNameForThumbnail(File imageFile) {
		return getBaseName(imageFile) + "_thumb.jpg";
	}

	/**
	 * Writes the bitmap as JPEG into the media folder under the given (formatted) name, keeping the
	 * capture date, camera and position of the original EXIF when given. Returns the file's path.
	 */
	public static String saveResizedImageForUploadIfRequired(Bitmap bitmap, ExifInterface exif, String formatedName)
			throws IOException {
		File file = new File(CGContext.getInstance().mStorageManager.mMediaDir, formatedName);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
		} finally {
			fos.close();
		}

		if (exif != null) {
			try {
				ExifInterface newExif = new ExifInterface(file.getAbsolutePath());
				for (String tag : EXIF_TAGS) {
					if (exif.getAttribute(tag) != null) {
						newExif.setAttribute(tag, exif.getAttribute(tag));
					}
				}
				newExif.saveAttributes();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * Lets the media scanner add the picture to the device's gallery.
	 */
	public static void addPicToGallery(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	private static void startCamera(Activity activity) {
		mCaptureFile = new File(CGContext.getInstance().mStorageManager.mUserMediasDir, "IMG_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
		activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	/**
	 * Copies a gallery picture into the temporary folder, so it is read like a camera file.
	 */
	private static File copyPickedImage(Context context, Uri uri) {
		File file = new File(CGContext.getInstance().mStorageManager.mTmpDir, "IMG_" + System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (FileUtils.copyFile(in, new FileOutputStream(file))) {
				return file;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String getBaseName(File imageFile) {
		String name = imageFile.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
