/*
 * Fetches a contest link from a remote configuration service over Thrift HTTP and, when the link
 * is an http or https URL, shows a clickable vote-now view that opens it with an ACTION_VIEW
 * intent. LoadVoteNowAsyncTask runs checkIfVoteNowIsToBeShown off the UI thread. Its onPostExecute
 * then does one of three things: reveals the footer it was given, reveals the activity's
 * voteNowLayout header through showVoteNowLayout, or removes the footer when no link came back. An
 * empty string means "no link" everywhere in this class.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.common.services.thrift.TProtocolService;
import com.fendario.android.lib.common.services.thrift.gen.AppConfig;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.ConfigGroup;
import com.fendario.android.lib.common.services.thrift.gen.ConfigOption;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import org.apache.thrift.protocol.TProtocol;

import java.util.ArrayList;
import java.util.List;

public class VoteNowHelper {
	/**
	 * Endpoint handed to TProtocolService.getHttpProtocol for the configuration request.
	 */
	public static final String API_THRIFT_URL = "http://www.thrift-config.example/index/thrift";
	private Activity mParentActivity = null;

	public VoteNowHelper(Activity aParent) {
		this.mParentActivity = aParent;
	}

	/**
	 * Async Task for fetching Vote now link
	 */
	public class LoadVoteNowAsyncTask extends AsyncTask<Object, Void, String> {
		/**
		 * Both stay null when the task runs without parameters, which sends onPostExecute down the
		 * header path instead of the footer path.
		 */
		LinearLayout mFooterView = null;
		ListView mListView = null;

		/**
		 * Expects the footer layout at index 0 and its ListView at index 1, as produced by
		 * showVoteNowFooter; the blocking network call runs here, off the UI thread.
		 */
		protected String doInBackground(Object... params) {
			if (params != null && params.length > 0) {
				mFooterView = (LinearLayout) params[0];
				mListView = (ListView) params[1];
			}
			final String facebookUrl = checkIfVoteNowIsToBeShown();
			return facebookUrl;
		}

		@Override
		protected void onPostExecute(final String facebookUrl) {
			if ((facebookUrl != null && facebookUrl.length() > 0)) {
				// vote link is available
				if (mFooterView != null) {
					// set-up the vote now footer view
					mFooterView.setVisibility(View.VISIBLE);
					// No scheme check here because checkIfVoteNowIsToBeShown already returned ""
					// for anything other than http or https.
					mFooterView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(facebookUrl));
							mParentActivity.startActivity(i);
						}
					});
				} else {
					// set-up the vote now header view
					showVoteNowLayout(facebookUrl);
				}
			} else {
				// vote link is NOT available
				if (mFooterView != null) {
					// remove the vote now footer view
					mListView.removeFooterView(mFooterView);
				}
			}
			super.onPostExecute(facebookUrl);
		}
	}

	/**
	 * Returns "" when there is no network, when the call throws (OutOfMemoryError included), when
	 * no option carries the key, or when the value is not a web URL.
	 */
	public String checkIfVoteNowIsToBeShown() {
		if (NetworkInfoUtils.isNetworkConnectivityAvailable(mParentActivity)) {
			try {
				TProtocol protocol = TProtocolService.getHttpProtocol(
						CityGuideService.class, API_THRIFT_URL);
				CityGuideService.Client cityGuideClient = new CityGuideService.Client(
						protocol);
				final String facebookKeyName = "FACEBOOK_CONTEST_URL";
				// get Config for Key: "FACEBOOK_CONTEST_URL" from the config service
				AppConfig appConfig = null;
				List<String> returnKeys = new ArrayList<String>();
				returnKeys.add(facebookKeyName);
				// Packages whose name contains "catalog" pass the literal 4 in place of
				// CGContext's mCityGuideId; the last argument is the same literal in both
				// branches.
				if (mParentActivity != null
						&& mParentActivity.getPackageName().indexOf("catalog") > -1) {
					appConfig = cityGuideClient.getConfiguration(4, returnKeys,
							"6");
				} else {
					appConfig = cityGuideClient.getConfiguration(
							CGContext.getInstance().mCityGuideId, returnKeys,
							"6");
				}
				System.out.println("appConfig = " + appConfig);
				String facebookUrl = "";
				// break leaves only the inner loop, so later groups are still scanned and the last
				// group holding the key wins; with no match the value stays "".
				for (ConfigGroup group : appConfig.groups) {
					for (ConfigOption option : group.options) {
						if (facebookKeyName.equals(option.key)) {
							facebookUrl = option.value;
							break;
						}
					}
				}
				if (!isWebUrl(facebookUrl)) {
					facebookUrl = "";
				}
				System.out.println("facebookUrl = " + facebookUrl);
				return facebookUrl;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError o) {
				o.printStackTrace();
			}
		}
		return "";
	}

	public void showVoteNowLayout(final String facebookUrl) {
		LinearLayout voteNowLayout = (LinearLayout) mParentActivity
				.findViewById(R.id.voteNowLayout);
		// set up view for the vote now
		voteNowLayout.setVisibility(View.VISIBLE);
		voteNowLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openLinkInWebView(facebookUrl);
			}
		});
	}

	/**
	 * Uri.parse("").getScheme() is null, so empty or scheme-less strings are rejected; the
	 * comparison ignores case, so "HTTPS" passes.
	 */
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	private void openLinkInWebView(final String facebookUrl) {
		if (!isWebUrl(facebookUrl)) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(facebookUrl));
		mParentActivity.startActivity(i);
	}

	/**
	 * Inflates a fresh vote_now_section with no parent, adds it as a list footer and returns it;
	 * this is the view LoadVoteNowAsyncTask takes as its first parameter.
	 */
	public LinearLayout showVoteNowFooter(ListView listView,
	    final String facebookUrl) {
		LinearLayout voteNowLayout = (LinearLayout) mParentActivity
		    .getLayoutInflater().inflate(R.layout.vote_now_section, null);
		voteNowLayout.setVisibility(View.VISIBLE);
		voteNowLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openLinkInWebView(facebookUrl);
			}
		});
		listView.addFooterView(voteNowLayout);
		return voteNowLayout;
	}
}
