/*
 * Reports to the CityGuide service that a point of interest's location is wrong, either at once or
 * after queuing reports in a serialized list file for a later batch send. save writes the queue
 * and bumps mSaveCount under the instance lock. sendStoredLocationsAsync sends a snapshot of the
 * queue on a background thread and deletes the file only if no save happened meanwhile. mStatus is
 * seeded from the file's existence when the single instance is created, and lets the batch send
 * skip starting a thread when nothing is queued.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.util.Log;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.io.ReportWrongLocationIO;
import com.fendario.android.lib.common.services.thrift.TProtocolService;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.Platform;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.FileSerializerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ReportIncorrectLocationHelper {
	private static final String FILENAME = "report_wrong_locations";
	
	private static final short STATUS_HAS_LOCATIONS_TO_SEND = 1;
	private static final short STATUS_NOTHING_TO_SEND = 2;
	
	private static ReportIncorrectLocationHelper mReportWrongLocationHelper = null;
	
	/**
	 * Whether the queue file is thought to hold reports; save sets it to has-reports and deleting
	 * the file sets it to nothing to send.
	 */
	private short mStatus;
	/**
	 * Counts successful saves; the batch sender compares it before and after sending to detect
	 * reports queued while it ran.
	 */
	private int mSaveCount;
	private CGContext mAppContext;
	
	
	private ReportIncorrectLocationHelper() {
	    mAppContext = CGContext.getInstance();
		mStatus = getStatus();
	}
	
	/**
	 * Lazily creates the one shared instance; its status is read from disk only at that moment.
	 */
	public static ReportIncorrectLocationHelper getInstance() {
		if (mReportWrongLocationHelper == null) {
			mReportWrongLocationHelper = new ReportIncorrectLocationHelper();
		}
		return mReportWrongLocationHelper;
	}
	
	/**
	 * Sends one report on a new thread without queuing it; if the request fails the report is lost
	 * and only the stack trace is printed.
	 */
	public void sendAsync(final int pointOfInterestServerId, final double latitude, final double longitude, final long timeInMilliseconds) {
		Thread thread = new Thread() {
			public void run() {
				try {
					send(pointOfInterestServerId, latitude, longitude, timeInMilliseconds);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Queues a report and keeps only the newest one per point of interest: earlier entries with
	 * the same id are removed before the new one is appended. For example, a queue holding ids 5
	 * and 7 that gets a new report for 5 becomes 7, 5.
	 */
	public synchronized void save(int pointOfInterestServerId, double lat, double lon, long time) {
    	ReportWrongLocationIO wrongLocation = new ReportWrongLocationIO();
    	wrongLocation.mPointOfInterestServerId = pointOfInterestServerId;
		wrongLocation.mLatitude = lat;
		wrongLocation.mLongitude = lon;
		wrongLocation.mTime = time;
		
    	ArrayList<ReportWrongLocationIO> wrongLocationList = null;
		try {
	    	Object savedWrongLocations = FileSerializerUtil.readObjectFromFile(mAppContext.mContext, FILENAME);
			// Anything that is not an ArrayList, including a missing file, starts a fresh list.
			if (savedWrongLocations != null && savedWrongLocations instanceof ArrayList) {
				wrongLocationList = (ArrayList<ReportWrongLocationIO>)savedWrongLocations;
				Iterator<ReportWrongLocationIO> iter = wrongLocationList.iterator();
				while (iter.hasNext()) {
					ReportWrongLocationIO reportWrongLocation = iter.next();
					if (reportWrongLocation.mPointOfInterestServerId == wrongLocation.mPointOfInterestServerId) {
						iter.remove();
					}
				}
				wrongLocationList.add(wrongLocation);
			} else {
				wrongLocationList = new ArrayList<ReportWrongLocationIO>();
				wrongLocationList.add(wrongLocation);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If reading threw before a list was made, nothing is written and neither the counter nor
		// the status changes.
		if (wrongLocationList != null && wrongLocationList.size() > 0) {
			FileSerializerUtil.witeObjectToFile(mAppContext.mContext, wrongLocationList, FILENAME);
			mSaveCount++;
			mStatus = STATUS_HAS_LOCATIONS_TO_SEND;
		}
	}
	
	public void sendStoredLocationsAsync() {
		// Status alone decides; a batch that failed leaves it at has-reports, so the next call
		// tries again.
		if (mStatus != STATUS_NOTHING_TO_SEND) {
			Thread thread = new Thread() {
				public void run() {
					try {
						int saveCount;
						Object savedWrongLocations;
						// Only the snapshot is taken under the lock; the network sends happen
						// outside it, so save is not blocked while they run.
						synchronized (ReportIncorrectLocationHelper.this) {
							saveCount = mSaveCount;
							savedWrongLocations = FileSerializerUtil.readObjectFromFile(mAppContext.mContext, FILENAME);
						}
						if (savedWrongLocations != null && savedWrongLocations instanceof ArrayList) {
							
							ArrayList<ReportWrongLocationIO> wrongLocationList = (ArrayList<ReportWrongLocationIO>)savedWrongLocations;
							for (ReportWrongLocationIO wrongLocation : wrongLocationList) {
								send(wrongLocation.mPointOfInterestServerId, wrongLocation.mLatitude, 
										wrongLocation.mLongitude, wrongLocation.mTime);
							}
							// The file is deleted only after every send returned and only if no
							// report was saved meanwhile. If one send throws, the loop stops and
							// the whole list, including reports already sent, is sent again next time.
							synchronized (ReportIncorrectLocationHelper.this) {
								if (saveCount == mSaveCount) {
									deleteWrongLocationsFile();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Deletes the file at the same path getStatus checks and marks the queue empty; its caller
	 * holds the instance lock.
	 */
	private void deleteWrongLocationsFile() {
		try {
			File file = new File(mAppContext.mContext.getFilesDir().getAbsolutePath() + "/" + FILENAME);
			file.delete();
			mStatus = STATUS_NOTHING_TO_SEND;
			Log.i("ReportWrongLocationHelper", "deleteWrongLocationsFile status = STATUS_NOTHING_TO_SEND");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports has-reports only when the queue file exists; any error counts as nothing to send.
	 */
	private short getStatus() {
		try {
			File file = new File(mAppContext.mContext.getFilesDir().getAbsolutePath() + "/" + FILENAME);
			if (file.exists()) {
				Log.i("ReportWrongLocationHelper", "getStatus status = STATUS_HAS_LOCATIONS_TO_SEND");
				return STATUS_HAS_LOCATIONS_TO_SEND;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("ReportWrongLocationHelper", "getStatus status = STATUS_NOTHING_TO_SEND");
		return STATUS_NOTHING_TO_SEND;
	}
	
	/**
	 * Builds a new Thrift client for each report and sends the platform, city guide id, point id,
	 * latitude, longitude and the time formatted by DateUtil. Exceptions reach the caller, while a
	 * false response is only logged.
	 */
	private void send(int pointOfInterestServerId, double lat, double lon, long time) throws Exception {
		String sqlTime = DateUtil.longToSqlDateFormat(time);
        CityGuideService.Client cityGuideClient = new CityGuideService.Client(
                TProtocolService.getHttpProtocol(CityGuideService.class, mAppContext.mConfig.getProperty("API_THRIFT_URL")));
        boolean response = cityGuideClient.reportLocationIncorrect(Platform.ANDROID, mAppContext.mCityGuideId, 
        		pointOfInterestServerId, sqlTime, lat, lon);
		Log.i("ReportWrongLocationHelper", "cityGuideClient.reportLocationIncorrect response = " + response);
		Log.i("ReportWrongLocationHelper", "pointOfInterestServerId = " + pointOfInterestServerId + " lat = " + lat + " lon = " + lon 
				+ " time = " + sqlTime);
	}
	
}
