package com.fendario.android.lib.cityguide.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.fendario.android.lib.cityguide.R;

/**
 * The status-bar notification of a content update: a progress bar in a custom layout, or a plain
 * message. Progress and message share one notification id, so each replaces the other.
 */
public class NotificationHelper {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "content_updates";

	private Context mContext;
	private NotificationManager mNotificationManager;
	private PendingIntent mPendingIntent;
	private String mTitle;
	private int mIconId;
	private int mLayoutId;
	private int mTitleViewId;
	private int mDetailViewId;
	private int mProgressBarViewId;
	private int mFlags;

	/**
	 * A progress notification drawn from layoutId, whose views titleViewId, detailViewId and
	 * progressBarViewId show the title, the detail text and the progress.
	 */
	public NotificationHelper(Context context, String title, int layoutId, int iconId, int titleViewId, int detailViewId,
			int progressBarViewId) {
		this(context, title, iconId);
		mLayoutId = layoutId;
		mTitleViewId = titleViewId;
		mDetailViewId = detailViewId;
		mProgressBarViewId = progressBarViewId;
	}

	/**
	 * A message notification showing the title.
	 */
	public NotificationHelper(Context context, String title, int iconId) {
		mContext = context;
		mTitle = title;
		mIconId = iconId;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.content_updates), NotificationManager.IMPORTANCE_LOW));
		}
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * What a tap on the notification opens.
	 */
	public void setPendingIntent(PendingIntent pendingIntent) {
		mPendingIntent = pendingIntent;
	}

	/**
	 * Replaces the flags of the next notifications posted (e.g. FLAG_AUTO_CANCEL once done).
	 */
	public void setNotificationFlags(int flags) {
		mFlags = flags;
	}

	/**
	 * Prepares an ongoing progress notification at 0%, posted now or at the first updateProgress.
	 */
	public void createNotificationForProgressUpdates(boolean showNotification) {
		mFlags = Notification.FLAG_ONGOING_EVENT;
		if (showNotification) {
			updateProgress(0, mTitle, "");
		}
	}

	/**
	 * Prepares the message notification with the given flags and posts it if asked.
	 */
	public void createNotificationForMessage(boolean showNotification, int flag) {
		mFlags = flag;
		if (showNotification) {
			Notification.Builder builder = getBuilder();
			builder.setContentTitle(mTitle);
			notify(builder);
		}
	}

	/**
	 * Posts the progress notification with the given percentage, title and detail text.
	 */
	public void updateProgress(int progress, String title, String detail) {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), mLayoutId);
		views.setTextViewText(mTitleViewId, title);
		views.setTextViewText(mDetailViewId, detail);
		views.setProgressBar(mProgressBarViewId, 100, progress, false);

		Notification.Builder builder = getBuilder();
		builder.setContentTitle(title);
		builder.setCustomContentView(views);
		builder.setOnlyAlertOnce(true);
		notify(builder);
	}

	public void cancel() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	private Notification.Builder getBuilder() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}
		builder.setSmallIcon(mIconId);
		builder.setContentIntent(mPendingIntent);
		return builder;
	}

	private void notify(Notification.Builder builder) {
		Notification notification = builder.build();
		notification.flags |= mFlags;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
}
