package com.fendario.android.lib.cityguide.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ContentSyncHelper for the length of a download or upload, so the process is kept
 * while its tasks run; the work itself is done by those tasks.
 */
public class ContentSyncService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not restarted if killed: the tasks it stood for are gone with the process.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
