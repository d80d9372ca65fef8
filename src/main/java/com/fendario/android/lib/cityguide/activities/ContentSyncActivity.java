/*
 * Renders the status of the map, database and photo content downloads and of the user's trip sync
 * as rows on one screen, and lets the user start, pause or retry them. On each resume it registers
 * as the shared ContentSyncHelper's listener and asks the helper to refresh its status fields. It
 * then hides every row's progress and status views and re-shows each row from those fields and
 * from the last-update times stored in PreferenceHelper. While the screen is registered, the
 * helper's callbacks drive the same rendering methods: progress goes to the row that is
 * downloading or syncing, finished steps mark a row as updated, and errors turn a row red with an
 * optional detail dialog. The listener is removed on pause, so changes made while the screen is
 * hidden appear only after the next resume rebuilds the view.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CGDateHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.ErrorResolution;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.MathUtil;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ContentSyncActivity extends CGActivity implements ContentSyncHelper.IContentSyncListener {

	private ImageButton mUpdateButton;

	private TextView mUpdateButtonText;

	private ProgressBar mLoadingSpinner;

	private TextView mLastUpdatedTextView;

	private LinearLayout mMapUpdateLayout;

	private LinearLayout mPhotosUpdateLayout;

	private LinearLayout mReviewsUpdateLayout;

	private LinearLayout mMyTripSyncLayout;

	/**
	 * Its public status, progress and error fields (mDbStatus, mMapStatus, mPhotoStatus,
	 * mSyncStatus, mCurrentProgress and so on) are read directly to decide what each row shows, so
	 * they must be current before any rendering method runs.
	 */
	private ContentSyncHelper mContentSyncService = null;
	
	/**
	 * Request codes that tell results apart in onActivityResult; only RESULT_LOGIN_REQUEST_CODE is
	 * acted on there.
	 */
	public static final int RESULT_SIGNIN_POPUP_REQUEST_CODE = 10001;
	
	public static final int RESULT_LOGIN_REQUEST_CODE = 10002;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_updates);
		// The helper comes from getInstance with the application context rather than this
		// activity, so its state is not bound to this screen's lifetime and survives leaving and
		// returning.
		mContentSyncService = ContentSyncHelper.getInstance(getApplicationContext());
		initHeaderView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with removeListener in onPause, so helper callbacks reach this screen only while
		// it is in the foreground.
		mContentSyncService.setListener(this);
		// The whole view is rebuilt on every resume, which picks up any status changes that
		// happened while no listener was registered.
		initUpdateView();
	}

	@Override
	public void onPause() {
		super.onPause();
		mContentSyncService.removeListener();
	}

	private void initHeaderView() {
		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header_layout);
		header.showHomeButton(this);
		header.setTitle(getString(R.string.sync));
	}

	private void initUpdateView() {
		// Refreshes the helper's status fields first, because every branch below reads them.
		mContentSyncService.setStatusForSync();
		mLoadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
		mLoadingSpinner.setVisibility(View.GONE);
		mUpdateButton = (ImageButton) findViewById(R.id.updateButton);
		mUpdateButtonText = (TextView) findViewById(R.id.updateButtonTextView);
		mMapUpdateLayout = (LinearLayout) findViewById(R.id.mapUpdateLayout);
		mReviewsUpdateLayout = (LinearLayout) findViewById(R.id.reviewsUpdateLayout);
		mPhotosUpdateLayout = (LinearLayout) findViewById(R.id.photosUpdateLayout);
		mLastUpdatedTextView = (TextView) findViewById(R.id.lastUpdatedTextView);
		mMyTripSyncLayout = (LinearLayout) findViewById(R.id.myTripLayout);
		// Resets all rows to a blank state so that the branches below only need to switch on the
		// views that apply, instead of also hiding views left over from an earlier render.
		hideLayouts();

		TextView mapTextView = (TextView) mMapUpdateLayout.findViewById(R.id.updatesAvailable);
		TextView reviewTextView = (TextView) mReviewsUpdateLayout.findViewById(R.id.updatesAvailable);
		TextView photoTextView = (TextView) mPhotosUpdateLayout.findViewById(R.id.updatesAvailable);

		// Stored times are epoch milliseconds, since they are fed to Calendar.setTimeInMillis and
		// date formatters. Each is null when nothing was stored and is only used when greater than
		// zero.
		Long mapDbUpdatedDate = (Long) PreferenceHelper.get("MAP_DB_LAST_UPDATED_TIME");
		Long picturesUpdatedDate = (Long) PreferenceHelper.get("PICTURES_LAST_UPDATED_TIME");
		Long dbUpdatedDate = (Long) PreferenceHelper.get("DB_LAST_UPDATED_TIME");

		mUpdateButtonText.setText(R.string.please_update_now);
		mLastUpdatedTextView.setText(R.string.update_msg);

		// Runs before the header-date logic below. For a logged-in user it writes LAST_SYNC_TIME
		// into mLastUpdatedTextView, and the map-date line that follows replaces that text
		// whenever a map time is stored.
		showUpdateText();

		// The header ends up showing the newest date. For example, with map 100, database 200 and
		// photos 150: the map sets 100, the database branch replaces it with 200 because 200 >
		// 100, and the photos branch keeps 200 because 150 is not greater than 200. The database
		// and photo overrides only happen when those rows are not up to date.
		if (mapDbUpdatedDate != null && mapDbUpdatedDate > 0) {
			showLastUpdatedDateOnly(mapDbUpdatedDate, mLastUpdatedTextView);
		}

		// An up-to-date row gets a grey "Updated" label; any other status shows the
		// updates-available text, with the previous update date when one exists.
		if (ContentSyncHelper.STATUS_UP_TO_DATE == mContentSyncService.mDbStatus) {
			showUpdatedContent(mReviewsUpdateLayout, dbUpdatedDate);
		} else {
			reviewTextView.setVisibility(View.VISIBLE);
			if (dbUpdatedDate != null && dbUpdatedDate > 0) {
				showLastUpdated(dbUpdatedDate, reviewTextView);
				if (dbUpdatedDate != null && mapDbUpdatedDate != null && dbUpdatedDate > mapDbUpdatedDate) {
					showLastUpdatedDateOnly(dbUpdatedDate, mLastUpdatedTextView);
				}
			}
		}

		if (ContentSyncHelper.STATUS_UP_TO_DATE == mContentSyncService.mMapStatus) {
			showUpdatedContent(mMapUpdateLayout, mapDbUpdatedDate);
		} else {
			mapTextView.setVisibility(View.VISIBLE);
		}

		if (ContentSyncHelper.STATUS_UP_TO_DATE == mContentSyncService.mPhotoStatus) {
			showUpdatedContent(mPhotosUpdateLayout, picturesUpdatedDate);
		} else {
			photoTextView.setVisibility(View.VISIBLE);
			if (picturesUpdatedDate != null && picturesUpdatedDate > 0) {
				showLastUpdated(picturesUpdatedDate, photoTextView);
				// Replaces the header label with the photos date when the photos date is newer
				// than the database and map dates.
				if (dbUpdatedDate != null && mapDbUpdatedDate != null && picturesUpdatedDate > dbUpdatedDate && picturesUpdatedDate > mapDbUpdatedDate) {
					showLastUpdatedDateOnly(picturesUpdatedDate, mLastUpdatedTextView);
				}
			}
		}
		
		// Only one row shows progress, checked in this order: trip sync first, then map, database
		// and photos. contentUpdateProgress checks the same states with trip sync last.
		if (ContentSyncHelper.STATUS_SYNCING == mContentSyncService.mSyncStatus) {
			showProgress(mMyTripSyncLayout, mContentSyncService.mCurrentProgress, mContentSyncService.mTotalSize);
		} else if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mMapStatus) {
			showProgress(mMapUpdateLayout, mContentSyncService.mCurrentProgress, mContentSyncService.mTotalSize);
		} else if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mDbStatus) {
			showProgress(mReviewsUpdateLayout, mContentSyncService.mCurrentProgress, mContentSyncService.mTotalSize);
		} else if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mPhotoStatus ) {
			showProgress(mPhotosUpdateLayout, mContentSyncService.mCurrentProgress, mContentSyncService.mTotalSize);
		}
		// Runs last so that error styling overrides whatever the status branches above drew for a
		// failed row.
		checkForErrors();
	}

	/**
	 * Redraws the main button, its caption and the trip row. Besides being part of the view
	 * rebuild, it runs after every progress, completion and login result, and each call restores
	 * the button and hides the spinner that startSyncingContent set.
	 */
	private void showUpdateText() {
		mLoadingSpinner.setVisibility(View.GONE);
		mUpdateButton.setVisibility(View.VISIBLE);
		mUpdateButton.setImageResource(R.drawable.update_sync_button);
		// Re-attaches checkForUpdate every time, which replaces a pause listener left by a
		// previous call when syncing has stopped.
		mUpdateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				checkForUpdate();
			}
		});

		// When all content is current, the caption counts pending trip items: 0 gives
		// check_for_update, 1 gives "1 " plus item_to_sync, and for example 3 gives "3 " plus
		// items_to_sync.
		if (mContentSyncService.isAllContentUpToDate()) {
			if (mContentSyncService.mItemsToSyncCount == 0) {
				mUpdateButtonText.setText(R.string.check_for_update);
			} else if (mContentSyncService.mItemsToSyncCount == 1) {
				mUpdateButtonText.setText(mContentSyncService.mItemsToSyncCount + " " + getString(R.string.item_to_sync));
			} else {
				mUpdateButtonText.setText(mContentSyncService.mItemsToSyncCount + " " + getString(R.string.items_to_sync));
			}
		} else {
			if (mContentSyncService.isSyncing()) {
				// During a sync the button becomes a pause button, which takes priority over
				// showing that updates are available.
				showPauseUpdateButton();
				mUpdateButtonText.setText(R.string.updating);
			} else if (mContentSyncService.isAtLeastOneContentNeedUpdate()) {
				mUpdateButtonText.setText(R.string.new_updates_available);
			} else {
				mUpdateButtonText.setText(R.string.check_for_update);
				mUpdateButton.setImageResource(R.drawable.update_sync_button);
			}
		}

		TextView contentSynced = (TextView) mMyTripSyncLayout.findViewById(R.id.contentSynced);
		// A logged-out user sees the sign-in prompt, and the whole trip row becomes a tap target
		// that opens the login screen.
		if (!UserLoginHelper.isUserLoggedIn()) {
			((TextView) mMyTripSyncLayout.findViewById(R.id.signRequiredMsg)).setVisibility(View.VISIBLE);
			((TextView) mMyTripSyncLayout.findViewById(R.id.signIn)).setVisibility(View.VISIBLE);
			contentSynced.setVisibility(View.GONE);
			mMyTripSyncLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
						Intent intent = new Intent(ContentSyncActivity.this, LoginFacebookActivity.class);
						// Started for a result so that a successful login comes back through
						// onActivityResult and refreshes this row.
						startActivityForResult(intent, RESULT_LOGIN_REQUEST_CODE);
					} else {
						OnlineAccessHelper.showAlertDialogNoInternetConnection(ContentSyncActivity.this);
					}
				}
			});

        } else {
			((TextView) mMyTripSyncLayout.findViewById(R.id.signRequiredMsg)).setVisibility(View.GONE);
			((TextView) mMyTripSyncLayout.findViewById(R.id.signIn)).setVisibility(View.GONE);
			// Clears the sign-in tap handler that an earlier logged-out render may have attached.
			mMyTripSyncLayout.setOnClickListener(null);
			contentSynced.setVisibility(View.VISIBLE);
			if (mContentSyncService.mItemsToSyncCount > 0) {
				long savesCount = MBookmark.countPendingSaves();
				// Pending check-ins combine new check-ins, check-in photo deletions and updated
				// check-ins into one count.
				long checkinsCount = MCheckIn.countPendingCheckins() + MCheckIn.countDeletePhotosForCheckins() + MCheckIn.countPendingUpdatedCheckins();
				StringBuffer contentPendingText = new StringBuffer();
				
				if (checkinsCount > 1) {
					contentPendingText.append(checkinsCount + " " + getString(R.string.check_ins));
				} else if (checkinsCount == 1) {
					contentPendingText.append(checkinsCount + " " + getString(R.string.check_in));
				}

				// The comma is added only when both parts are present. For example, 2 check-ins
				// and 1 save give "2 <check_ins>, 1 <save>", while 0 check-ins and 3 saves give "3
				// <saves>". If both counts are zero the text is empty even though
				// mItemsToSyncCount is positive.
				if (contentPendingText.length() > 0 && savesCount > 0) {
					contentPendingText.append(", ");
				}

				if (savesCount > 1) {
					contentPendingText.append(savesCount + " " + getString(R.string.saves));
				} else if (savesCount == 1) {
					contentPendingText.append(savesCount + " " + getString(R.string.save));
				}
				
				contentSynced.setText(contentPendingText);
			} else {
				// Resets the red bold warning style and detail click that showUserContentSyncError
				// applies. When the last sync failed, that error styling is left in place.
				if (ContentSyncHelper.STATUS_SYNC_FAILED != mContentSyncService.mSyncStatus) {
					contentSynced.setText(R.string.sync_completed_msg);
					contentSynced.setTypeface(null, Typeface.BOLD);
					contentSynced.setTextColor(getResources().getColor(R.color.default_text_view));
					contentSynced.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					contentSynced.setOnClickListener(null);
				}
			}
			
			// For a logged-in user the header shows the last trip sync time, or is blanked when
			// none is stored.
			Long syncDate = (Long) PreferenceHelper.get("LAST_SYNC_TIME");
			if (syncDate != null && syncDate > 0) {
				showLastUpdatedDateOnly(syncDate, mLastUpdatedTextView);
			} else {
				mLastUpdatedTextView.setText("");
			}
		}
	}

	/**
	 * Puts the button into its pause state; pressing it stops the running sync.
	 */
	private void showPauseUpdateButton() {
		mUpdateButton.setVisibility(View.VISIBLE);
		mUpdateButton.setImageResource(R.drawable.update_pause_button);
		mUpdateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mContentSyncService.cancelContentSync();
				// Rebuilds the whole screen so that the rows reflect the status the helper is left
				// in after cancelling.
				initUpdateView();
			}
		});
	}

	private void showLastUpdated(long updateDate, TextView textView) {

		// Uses the default locale, so month names follow the device language. SimpleDateFormat
		// accepts a Long here and reads it as epoch milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		String lastUpdateDateText = "(Last Update: " + sdf.format(updateDate) + ")";

		String lastUpdateText = getString(R.string.updates_available) + "\n";

		StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

		SpannableStringBuilder sb = new SpannableStringBuilder(lastUpdateText + lastUpdateDateText);
		// The bold span covers the updates-available line and its trailing newline, so only the
		// "(Last Update: ...)" line stays in normal weight.
		sb.setSpan(boldStyle, 0, lastUpdateText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		textView.setTypeface(null, Typeface.NORMAL);
		textView.setText(sb);
	}

	private void showLastUpdatedDateOnly(long updateDate, TextView textView) {
		// Converts the milliseconds to DateUtil's SQL-style date text and then formats that text
		// with CGDateHelper's short format.
		String date = CGDateHelper.getFormatedDateShort(this, DateUtil.longToSqlDateFormat(updateDate));
		textView.setText(getString(R.string.last_update) + " " + date);
	}

	private void showUpdatedContentError(final LinearLayout layout, final int errorStatus) {

		// Posted to the UI thread because error reports can come from helper callbacks, not only
		// from initUpdateView.
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					ViewGroup progressBarLayout = (ViewGroup) layout.findViewById(R.id.progressBarLayout);
					progressBarLayout.setVisibility(View.GONE);

					TextView textViewUpdatesAvailable = (TextView) layout.findViewById(R.id.updatesAvailable);
					textViewUpdatesAvailable.setVisibility(View.GONE);

					TextView textView = (TextView) layout.findViewById(R.id.contentUpdated);
					textView.setTextColor(Color.RED);
					textView.setTypeface(null, Typeface.BOLD);
					textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_warning_badge), null);

					String updateInterrupted = "Update Interrupted \n";

					// Maps each helper error code to a fixed second line under "Update
					// Interrupted". Any code not listed falls through to "Unknown Error".
					if (errorStatus == ContentSyncHelper.ERROR_STATUS_IO) {
						textView.setText(updateInterrupted + "Can't write data");
					} else if (errorStatus == ContentSyncHelper.ERROR_STATUS_NETWORK) {
						textView.setText(updateInterrupted + "Network Error");
					} else if (errorStatus == ContentSyncHelper.ERROR_STATUS_FILE_CORRUPTED) {
						textView.setText(updateInterrupted + "File Corrupted Error");
					} else if (errorStatus == ContentSyncHelper.ERROR_STATUS_STORAGE_FULL) {
						// The typeface is reset to normal so that the span below bolds only the
						// first part, leaving " more >" in normal weight as a tap hint.
						textView.setTypeface(null, Typeface.NORMAL);
						String boldText = updateInterrupted + "No space left...";
						String normalText = " more >";
						StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
						SpannableStringBuilder sb1 = new SpannableStringBuilder(boldText + normalText);
						sb1.setSpan(boldStyle, 0, boldText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						textView.setText(sb1);
						
						// Only this storage-full branch makes the label tappable for a detail
						// dialog.
						enableDetailedErrorMsg(errorStatus, textView);
					} else {
						textView.setText(updateInterrupted + "Unknown Error");
					}

					textView.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					// An exception here, for example a missing child view, is printed and
					// swallowed, so the row is left partly styled rather than crashing the screen.
					e.printStackTrace();
				}
			}
		});

	}
	
	/**
	 * Marks the trip row as failed with a red "Sync Error" label. Tapping it shows the server's
	 * message and, depending on the resolution flags, an action.
	 */
	private void showUserContentSyncError(final String serverErrorMessage, final int resolution) {
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					ViewGroup progressBarLayout = (ViewGroup) mMyTripSyncLayout.findViewById(R.id.progressBarLayout);
					progressBarLayout.setVisibility(View.GONE);

					TextView textView = (TextView) mMyTripSyncLayout.findViewById(R.id.contentSynced);
					textView.setTextColor(Color.RED);
					textView.setTypeface(null, Typeface.BOLD);
					textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_warning_badge), null);

					// Overrides the bold typeface set just above, so only the span text stays
					// bold.
					textView.setTypeface(null, Typeface.NORMAL);
					String boldText = "Sync Error \n";
					String normalText = " more >";
					StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
					SpannableStringBuilder sb1 = new SpannableStringBuilder(boldText + normalText);
					sb1.setSpan(boldStyle, 0, boldText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					textView.setText(sb1);
					
					enableDetailedServerErrorMsg(serverErrorMessage, textView, resolution);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}

	// show the dialog for extra details
	private void enableDetailedErrorMsg(final int errorStatus, final TextView errorTextView) {
		
		// Attaches a detail dialog for storage-full or IO errors; for any other code no listener
		// is added.
		if (errorStatus == ContentSyncHelper.ERROR_STATUS_STORAGE_FULL || errorStatus == ContentSyncHelper.ERROR_STATUS_IO) {
			errorTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ContentSyncActivity.this);
					builder.setTitle("Error");
					builder.setMessage("Not enough space on the device to complete the update successfully.")
					       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   // do nothing
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}
	
	private void enableDetailedServerErrorMsg(final String serverMesg, final TextView errorTextView, final int resolution) {
		// The resolution is a bit mask tested against ErrorResolution values. The LOGIN bit is
		// tested first, so a resolution that carries both flags gets the login dialog. If neither
		// bit is set, no listener is attached.
		if ((ErrorResolution.LOGIN.getValue() & resolution) == ErrorResolution.LOGIN.getValue()) {
			errorTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ContentSyncActivity.this);
					builder.setTitle("Sync Error");
					builder.setMessage(serverMesg)
					       .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   Intent intent = new Intent(ContentSyncActivity.this, LoginFacebookActivity.class);
					        	   // Started without a request code, so returning from this login
					        	   // does not pass through onActivityResult. The row is refreshed
					        	   // at the next onResume instead.
					        	   startActivity(intent);
					           }
					       })
					       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					            }
					        });
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} else if ((ErrorResolution.SHOW_MESSAGE.getValue() & resolution) == ErrorResolution.SHOW_MESSAGE.getValue()) {
			// Shows the server's message with a single OK button and no follow-up action.
			errorTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ContentSyncActivity.this);
					builder.setTitle("Sync Error");
					builder.setMessage(serverMesg)
					       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   // do nothing
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}

	/**
	 * Turns a row into its "updated" state: the progress bar and availability text are hidden, and
	 * a grey italic label with the update time and a check icon is shown.
	 */
	private void showUpdatedContent(final LinearLayout layout, Long date) {
		try {
			ViewGroup progressBarLayout = (ViewGroup) layout.findViewById(R.id.progressBarLayout);
			progressBarLayout.setVisibility(View.GONE);

			TextView textViewUpdatesAvailable = (TextView) layout.findViewById(R.id.updatesAvailable);
			if (textViewUpdatesAvailable != null) {
				textViewUpdatesAvailable.setVisibility(View.GONE);
			}

			TextView textView = (TextView) layout.findViewById(R.id.contentUpdated);
			if (textView != null) {
				textView.setTextColor(Color.GRAY);
				textView.setTypeface(null, Typeface.ITALIC);
				Calendar dateCalendar = Calendar.getInstance();
				// A null date fails when it is unboxed here. The catch below prints the exception,
				// so the row keeps its progress bar and availability text hidden but gets no
				// label.
				dateCalendar.setTimeInMillis(date);

				// Today's updates show only the time, for example "Updated: Today, 3:05 PM". Older
				// updates show the date, for example "Updated: Mar 04, 2021".
				if (DateUtil.isToday(dateCalendar)) {
					String dateformat = "h:mm aaa";
					SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
					textView.setText("Updated: Today, " + sdf.format(date));
				} else {
					String dateformat = "MMM dd, yyyy";
					SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
					textView.setText("Updated: " + sdf.format(date));
				}
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_check), null);
				textView.setVisibility(View.VISIBLE);

			} else {
				// When the layout has no contentUpdated view, the row falls back to showing its
				// contentSynced view, and only for a logged-in user; the date is not used in this
				// path.
				TextView contentSynced = (TextView) layout.findViewById(R.id.contentSynced);
				if (contentSynced != null && UserLoginHelper.isUserLoggedIn()) {
					contentSynced.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkForUpdate() {
		// Without connectivity, a no-internet dialog is shown and no sync is started.
		if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
			startSyncingContent();
		} else {
			OnlineAccessHelper.showAlertDialogNoInternetConnection(ContentSyncActivity.this);
		}
	}

	private void startSyncingContent() {
		// Starts the helper's sync, then swaps the button for a spinner until the next
		// showUpdateText call restores it.
		mContentSyncService.syncContent();
		mLoadingSpinner.setVisibility(View.VISIBLE);
		mUpdateButton.setVisibility(View.GONE);
	}

	/**
	 * Hides whichever status labels the row has, shows its progress bar at the given percentage
	 * and writes a caption. The caption's format depends on which row is being drawn.
	 */
	private void showProgress(LinearLayout layout, int progress, int totalSize) {

		TextView textViewUpdatesAvailable = (TextView) layout.findViewById(R.id.updatesAvailable);
		if (textViewUpdatesAvailable != null) {
			textViewUpdatesAvailable.setVisibility(View.GONE);
		}

		TextView textViewUpdatesContent = (TextView) layout.findViewById(R.id.contentUpdated);
		if (textViewUpdatesContent != null) {
			textViewUpdatesContent.setVisibility(View.GONE);
		}
		
		TextView textViewContentSynced = (TextView) layout.findViewById(R.id.contentSynced);
		if (textViewContentSynced != null) {
			textViewContentSynced.setVisibility(View.GONE);
		}

		ViewGroup progressBarLayout = (ViewGroup) layout.findViewById(R.id.progressBarLayout);
		progressBarLayout.setVisibility(View.VISIBLE);
		ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
		progressBar.setProgress(progress);

		TextView progressBarTextView = (TextView) layout.findViewById(R.id.progressBarText);


		String progressBarText = progress + "%, ";
		// The total is treated as kilobytes: dividing by 1024 gives the value labelled MB below.
		float totalSizeMb = totalSize / 1024f;

		if (layout == mPhotosUpdateLayout) {
			// For photos the total is a photo count. For example, progress 40 with totalSize 25
			// gives 25 × 0.4 = 10, so the caption reads "40%, 10 of 25 photos ".
			float downloadedSize = totalSize * (progress / 100f);
			progressBarText += ((int) downloadedSize) + " of " + totalSize + " photos";
		} else if (layout == mMyTripSyncLayout) {
			if (mContentSyncService != null) {
				// The trip row drops the percentage and shows the syncing label followed by the
				// helper's photo count text.
				progressBarText = getString(R.string.syncing_my_trip) + mContentSyncService.mCountPhotosString;
			} else {
				progressBarText = getString(R.string.syncing_my_trip);
			}
		} else {
			// For example, progress 50 with totalSize 2048 gives 1024 KB downloaded, so the
			// caption reads "50%, " followed by the MathUtil.round values of 1.0 and 2.0 with "MB"
			// units.
			float downloadedSize = (totalSize * (progress / 100f)) / 1024f;
			progressBarText += MathUtil.round(downloadedSize, 1) + "MB of " + MathUtil.round(totalSizeMb, 1) + "MB";
		}
		progressBarTextView.setText(progressBarText + " ");
	}

	/**
	 * Hides the progress bars of all four rows and the availability and updated labels of the
	 * content rows. It is the common starting point for each rebuild in initUpdateView.
	 */
	private void hideLayouts() {
		ViewGroup progressBarLayout = (ViewGroup) mMapUpdateLayout.findViewById(R.id.progressBarLayout);
		progressBarLayout.setVisibility(View.GONE);
		ViewGroup reviewsProgressBarLayout = (ViewGroup) mReviewsUpdateLayout.findViewById(R.id.progressBarLayout);
		reviewsProgressBarLayout.setVisibility(View.GONE);
		ViewGroup photoProgressBarLayout = (ViewGroup) mPhotosUpdateLayout.findViewById(R.id.progressBarLayout);
		photoProgressBarLayout.setVisibility(View.GONE);
		ViewGroup myTripProgressBarLayout = (ViewGroup) mMyTripSyncLayout.findViewById(R.id.progressBarLayout);
		myTripProgressBarLayout.setVisibility(View.GONE);

		TextView updateAvailableTextView = (TextView) mMapUpdateLayout.findViewById(R.id.updatesAvailable);
		updateAvailableTextView.setVisibility(View.GONE);
		TextView reviewsUpdateAvailableTextView = (TextView) mReviewsUpdateLayout.findViewById(R.id.updatesAvailable);
		reviewsUpdateAvailableTextView.setVisibility(View.GONE);
		TextView mapUpdateAvailableTextView = (TextView) mMapUpdateLayout.findViewById(R.id.updatesAvailable);
		mapUpdateAvailableTextView.setVisibility(View.GONE);

		TextView updatedContentView = (TextView) mPhotosUpdateLayout.findViewById(R.id.contentUpdated);
		updatedContentView.setVisibility(View.GONE);
		TextView reviewsUpdatedContentView = (TextView) mReviewsUpdateLayout.findViewById(R.id.contentUpdated);
		reviewsUpdatedContentView.setVisibility(View.GONE);
		TextView mapUpdatedContentView = (TextView) mMapUpdateLayout.findViewById(R.id.contentUpdated);
		mapUpdatedContentView.setVisibility(View.GONE);
		
		TextView myTripContentView = (TextView) mMyTripSyncLayout.findViewById(R.id.contentSynced);
		// Checked for null, unlike the lookups above, so a trip layout without this view does not
		// stop the reset.
		if (myTripContentView != null) {
			myTripContentView.setVisibility(View.GONE);
		}
	}

	private void checkForErrors() {

		// The checks are independent, so the trip row and any number of content rows can show
		// errors at the same time.
		if (ContentSyncHelper.STATUS_SYNC_FAILED == mContentSyncService.mSyncStatus) {
			showUserContentSyncError(mContentSyncService.mErrorMessage, mContentSyncService.mResolution);
		}
		
		if (ContentSyncHelper.STATUS_DOWNLOAD_FAILED == mContentSyncService.mMapStatus) {
			showUpdatedContentError(mMapUpdateLayout, mContentSyncService.mMapErrorStatus);
		}

		if (ContentSyncHelper.STATUS_DOWNLOAD_FAILED == mContentSyncService.mDbStatus) {
			showUpdatedContentError(mReviewsUpdateLayout, mContentSyncService.mDbErrorStatus);
		}

		if (ContentSyncHelper.STATUS_DOWNLOAD_FAILED == mContentSyncService.mPhotoStatus) {
			showUpdatedContentError(mPhotosUpdateLayout, mContentSyncService.mPhotoErrorStatus);
		}
	}

	/**
	 * Refreshes the button first, then routes progress to one row. Map, database and photos are
	 * checked before trip sync, so while a download runs the trip row gets no progress.
	 */
	@Override
	public void contentUpdateProgress(int progress, int totalSize) {
		showUpdateText();

		if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mMapStatus) {
			showProgress(mMapUpdateLayout, progress, totalSize);
		} else if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mDbStatus) {
			showProgress(mReviewsUpdateLayout, progress, totalSize);
		} else if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mPhotoStatus) {
			showProgress(mPhotosUpdateLayout, progress, totalSize);
		} else if (ContentSyncHelper.STATUS_SYNCING == mContentSyncService.mSyncStatus) {
			showProgress(mMyTripSyncLayout, progress, totalSize);
		}
	}

	/**
	 * Redraws only the button and the trip row; each content row is switched to its updated state
	 * through onStepCompleteSuccessfully.
	 */
	@Override
	public void contentUpdateComplete() {
		showUpdateText();
	}

	@Override
	public void onAppConfigDownloaded() {
		// Do Nothing
	}

	@Override
	public void onContentUpdateError() {
		// Re-reads every status field, so rows that had already failed are redrawn as errors again
		// along with the new failure.
		checkForErrors();
	}

	/**
	 * Each finished step redraws its own row with the time just saved under that step's preference
	 * key, posted to the UI thread.
	 */
	@Override
	public void onStepCompleteSuccessfully(final int step) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (step == ContentSyncHelper.STEP_MAP) {
					showUpdatedContent(mMapUpdateLayout, (Long) PreferenceHelper.get("MAP_DB_LAST_UPDATED_TIME"));
				} else if (step == ContentSyncHelper.STEP_DB) {
					showUpdatedContent(mReviewsUpdateLayout, (Long) PreferenceHelper.get("DB_LAST_UPDATED_TIME"));
				} else if (step == ContentSyncHelper.STEP_PHOTO) {
					showUpdatedContent(mPhotosUpdateLayout, (Long) PreferenceHelper.get("PICTURES_LAST_UPDATED_TIME"));
				} else if (step == ContentSyncHelper.STEP_SYNC) {
					// For the trip row, showUpdatedContent takes its fallback path, which only
					// shows the contentSynced view for a logged-in user.
					showUpdatedContent(mMyTripSyncLayout, (Long) PreferenceHelper.get("LAST_SYNC_TIME"));
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only a successful return from the login started by the trip row refreshes the screen,
	    // which switches that row to its logged-in layout.
	    if (requestCode == RESULT_LOGIN_REQUEST_CODE) {
	        if (resultCode == RESULT_OK) {
	                showUpdateText();
	            }
	    }
	}
	
	@Override
	public void onContentSyncError(final String serverErrorMessage, final int resolution) {
		// Server sync errors go to the trip row; download errors arrive through
		// onContentUpdateError instead.
		showUserContentSyncError(serverErrorMessage, resolution);
	}
}
