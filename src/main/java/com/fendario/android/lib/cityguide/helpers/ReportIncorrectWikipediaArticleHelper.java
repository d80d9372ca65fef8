/*
 * Queues reports that a point of interest's Wikipedia article is wrong and sends them to the city
 * guide Thrift service. A single shared instance holds the app context and a status flag, first
 * set from whether the queue file exists. save adds or replaces one report per point of interest
 * in a serialized list file. sendStoredLocationsAsync reads that file on a background thread,
 * sends each entry and deletes the file unless mSaveCount changed meanwhile. sendAsync sends one
 * report directly without touching the file.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.util.Log;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.io.ReportWrongWikipediaArticleIO;
import com.fendario.android.lib.common.services.thrift.TProtocolService;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.Platform;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.FileSerializerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ReportIncorrectWikipediaArticleHelper {

	private static final String FILENAME = "report_wrong_wikipedia_articles";

	/**
	 * Set by getStatus at construction, by save and by deleteWrongWikipediaArticlesFile.
	 */
	private static final short STATUS_HAS_ITEM_TO_SEND = 1;
	private static final short STATUS_NOTHING_TO_SEND = 2;

	private static ReportIncorrectWikipediaArticleHelper mReportWrongWikipediaArticleHelper = null;

	private CGContext mAppContext;
	private short mStatus;
	/**
	 * Raised on each written save; the sender compares a snapshot with it to detect saves made
	 * while sending.
	 */
	private int mSaveCount = 0;

	private ReportIncorrectWikipediaArticleHelper() {
		mAppContext = CGContext.getInstance();
		mStatus = getStatus();
	}

	/**
	 * Creates the instance on first call, which reads the file status once.
	 */
	public static ReportIncorrectWikipediaArticleHelper getInstance() {
		if (mReportWrongWikipediaArticleHelper == null) {
			mReportWrongWikipediaArticleHelper = new ReportIncorrectWikipediaArticleHelper();
		}
		return mReportWrongWikipediaArticleHelper;
	}

	/**
	 * A failure here is only printed; the report is not queued for a later retry.
	 */
	public void sendAsync(final int pointOfInterestServerId, final long time) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					send(pointOfInterestServerId, time);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Synchronized on the same monitor the sender uses, so this read-modify-write of the file
	 * cannot interleave with its read or deletion.
	 */
	public synchronized void save(int pointOfInterestServerId, long time) {

		ReportWrongWikipediaArticleIO wrongWikipediaArticle = new ReportWrongWikipediaArticleIO();
		wrongWikipediaArticle.mPointOfInterestServerId = pointOfInterestServerId;
		wrongWikipediaArticle.mTime = time;

		ArrayList<ReportWrongWikipediaArticleIO> wrongWikipediaArticleList = null;

		try {
			Object object = FileSerializerUtil.readObjectFromFile(mAppContext.mContext, FILENAME);

			if (object != null && object instanceof ArrayList<?>) {
				wrongWikipediaArticleList = (ArrayList<ReportWrongWikipediaArticleIO>) object;

				Iterator<ReportWrongWikipediaArticleIO> it = wrongWikipediaArticleList.iterator();

				while (it.hasNext()) {
					ReportWrongWikipediaArticleIO reportWrongWikipediaArticle = it.next();
					// Keeps one report per point of interest: if the file holds 5 and 7 and
					// save(5, t) runs, the old 5 is dropped and the list becomes 7, then 5 with
					// time t.
					if (reportWrongWikipediaArticle.mPointOfInterestServerId == wrongWikipediaArticle.mPointOfInterestServerId) {
						it.remove();
					}
				}

				wrongWikipediaArticleList.add(wrongWikipediaArticle);

			} else {
				wrongWikipediaArticleList = new ArrayList<ReportWrongWikipediaArticleIO>();
				wrongWikipediaArticleList.add(wrongWikipediaArticle);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The list is null only when reading threw; then nothing is written and the status stays
		// as it was.
		if (wrongWikipediaArticleList != null && wrongWikipediaArticleList.size() > 0) {
			FileSerializerUtil.witeObjectToFile(mAppContext.mContext, wrongWikipediaArticleList, FILENAME);
			mStatus = STATUS_HAS_ITEM_TO_SEND;
			mSaveCount++;
		}
	}

	public void sendStoredLocationsAsync() {
		// Only the known-empty status skips starting the thread.
		if (mStatus != STATUS_NOTHING_TO_SEND) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Object object;
						int saveCount;
						// Reading the file and snapshotting the count under one lock makes the
						// snapshot match the content read.
						synchronized (ReportIncorrectWikipediaArticleHelper.this) {
							object = FileSerializerUtil.readObjectFromFile(mAppContext.mContext, FILENAME);
							saveCount = mSaveCount;
						}

						if (object != null && object instanceof ArrayList<?>) {
							ArrayList<ReportWrongWikipediaArticleIO> wrongWikipediaArticlesList = (ArrayList<ReportWrongWikipediaArticleIO>) object;

							for (ReportWrongWikipediaArticleIO wrongWikipediaArticle : wrongWikipediaArticlesList) {
								// An exception here ends the loop in the catch, so the file is
								// kept and entries already sent are sent again next time.
								send(wrongWikipediaArticle.mPointOfInterestServerId, wrongWikipediaArticle.mTime);
							}

							// The file is kept if a report was saved while sending.
							synchronized (ReportIncorrectWikipediaArticleHelper.this) {
								// Example: the snapshot is 3; a save during sending makes
								// mSaveCount 4, so the file, including sent entries, is kept.
								if (saveCount == mSaveCount) {
									deleteWrongWikipediaArticlesFile();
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

	private void deleteWrongWikipediaArticlesFile() {
		try {
			File file = new File(mAppContext.mContext.getFilesDir().getAbsolutePath() + "/" + FILENAME);
			file.delete();
			mStatus = STATUS_NOTHING_TO_SEND;
			Log.i("ReportWrongWikipediaArticleHelper", "deleteWrongWikipediaArticlesFile status = STATUS_NOTHING_TO_SEND");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception while checking counts as nothing to send.
	 */
	private short getStatus() {
		try {
			File file = new File(mAppContext.mContext.getFilesDir().getAbsolutePath() + "/" + FILENAME);
			if (file.exists()) {
				Log.i("ReportWrongWikipediaArticleHelper", "getStatus status = STATUS_HAS_ITEM_TO_SEND");
				return STATUS_HAS_ITEM_TO_SEND;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("ReportWrongWikipediaArticleHelper", "getStatus status = STATUS_NOTHING_TO_SEND");
		return STATUS_NOTHING_TO_SEND;
	}

	/**
	 * Builds a new HTTP client on each call, using the BETA_API_THRIFT_URL config property. The
	 * boolean reply is only logged, so a false reply does not throw and a stored entry still
	 * counts as sent.
	 */
	private void send(int pointOfInterestServerId, long time) throws Exception {
		String timeSql = DateUtil.longToSqlDateFormat(time);

		CityGuideService.Client cityGuideClient =
				new CityGuideService.Client(TProtocolService.getHttpProtocol(CityGuideService.class, mAppContext.mConfig.getProperty("BETA_API_THRIFT_URL")));

		boolean response = cityGuideClient.reportIncorrectWikipediaArticle(Platform.ANDROID, mAppContext.mCityGuideId, pointOfInterestServerId, timeSql);
		Log.i("ReportWrongLocationHelper", "cityGuideClient.reportLocationIncorrect response = " + response);
		Log.i("ReportWrongLocationHelper", "pointOfInterestServerId = " + pointOfInterestServerId + " time = " + timeSql);
	}
}
