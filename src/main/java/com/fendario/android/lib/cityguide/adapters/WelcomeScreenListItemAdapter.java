/*
 * Supplies the pages of a welcome sequence from a list of integers. Position 0 and position 1 each
 * inflate their own layout, and any later position inflates a third layout whose sign-in image
 * button forwards taps to the listener passed to the constructor. After inflating, getView sets
 * each page's description block to the screen width stored at construction.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.WelcomeActivity;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;

import java.util.List;

public class WelcomeScreenListItemAdapter extends ListItemAdapter<Integer>
{
	private int                                 ScreenSizeWidth;
	// add an instance of the listener
	private WelcomeActivity.FacebookLoginButtonListener	mFacebookLoginButtonListener;
	private static final int VIEW_TYPE_COUNT = 3;

	public WelcomeScreenListItemAdapter(Context context, int textViewResourceId, List<Integer> objects, WelcomeActivity.FacebookLoginButtonListener listener)
	{
		super(context, textViewResourceId, objects);
		// The width is read only once, so every page's description block uses the width the screen
		// had when the adapter was built.
		ScreenSizeWidth = ScreenSizeHelper.getWidth(context);
		mFacebookLoginButtonListener = listener;
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		// The position is used as the view type, capped below VIEW_TYPE_COUNT; positions 2 and
		// above share the third page's type.
		return Math.min(position, VIEW_TYPE_COUNT - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;

		if (position == 0)
		{
			view = mLayoutInflater.inflate(R.layout.welcome1, null);
		}
		else if (position == 1)
		{
			view = mLayoutInflater.inflate(R.layout.welcome2, null);
		}
		else
		{
			view = mLayoutInflater.inflate(R.layout.welcome3, null);
			ImageButton facebookSignIn = (ImageButton) view.findViewById(R.id.facebookSignIn);
			facebookSignIn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener may be null; a tap then does nothing.
					if (mFacebookLoginButtonListener != null)
					{
						mFacebookLoginButtonListener.onFacebookLoginButtonClicked(v);
					}
				}
			});
		}
		// Each of the three layouts must contain a LinearLayout with id description whose parent
		// is a LinearLayout; otherwise the lookup or the cast to LinearLayout.LayoutParams fails.
		LinearLayout descriptionView = (LinearLayout) view.findViewById(R.id.description);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) descriptionView.getLayoutParams();
		params.width = ScreenSizeWidth;
		descriptionView.setLayoutParams(params);
		return view;
	}
}
