package com.fendario.android.lib.cityguide.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.MAmenity;
import com.fendario.android.lib.cityguide.models.MCuisine;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the hotel amenities (show_amenities) or the cuisines (show_cuisines) to pick for the
 * search filter. Each tap toggles a row in the shared search filter, which SearchFilterActivity
 * reads again on resume; the first row, "any", clears the choice.
 */
public class SearchFilterListSelectorActivity extends CGListActivity {

	public static final String INTENT_SHOW_AMENITIES = "show_amenities";

	private SearchContextHelper mSearchContext;
	private boolean mShowAmenities;
	private List<MAmenity> mAmenities;
	private List<MCuisine> mCuisines;
	// Ids of the rows after the "any" row, in list order
	private List<Integer> mRowIds;

	@Override
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.list);
		mSearchContext = SearchContextHelper.getInstance();
		mShowAmenities = getIntent().getBooleanExtra(INTENT_SHOW_AMENITIES, false);

		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		List<String> names = new ArrayList<String>();
		if (mShowAmenities) {
			header.setTitle(getString(R.string.amenities));
			names.add(getString(R.string.any_amenities));
			mAmenities = MAmenity.getAll();
			names.addAll(MAmenity.getAmenitieNames(mAmenities));
			mRowIds = MAmenity.getAmenitieIds(mAmenities);
		} else {
			header.setTitle(getString(R.string.cuisines));
			names.add(getString(R.string.all_cuisines));
			mCuisines = MCuisine.getAll();
			names.addAll(MCuisine.getCuisineNames(mCuisines));
			mRowIds = MCuisine.getCuisineIds(mCuisines);
		}

		header.showRightButton();
		Button doneButton = header.getRightButton();
		doneButton.setText(getString(R.string.done));
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		updateCheckedRows();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (mShowAmenities) {
			List<MAmenity> selected = mSearchContext.mSearchFilter.mHotelAmenities;
			if (position == 0) {
				selected.clear();
			} else {
				int index = MAmenity.getAmenitieIds(selected).indexOf(mRowIds.get(position - 1));
				if (index >= 0) {
					selected.remove(index);
				} else {
					selected.add(mAmenities.get(position - 1));
				}
			}
		} else {
			List<MCuisine> selected = mSearchContext.mSearchFilter.mRestaurantCuisines;
			if (position == 0) {
				selected.clear();
			} else {
				int index = MCuisine.getCuisineIds(selected).indexOf(mRowIds.get(position - 1));
				if (index >= 0) {
					selected.remove(index);
				} else {
					selected.add(mCuisines.get(position - 1));
				}
			}
		}
		updateCheckedRows();
	}

	/**
	 * Checks the rows chosen in the filter, or only the "any" row when none is.
	 */
	private void updateCheckedRows() {
		List<Integer> selectedIds = mShowAmenities
				? MAmenity.getAmenitieIds(mSearchContext.mSearchFilter.mHotelAmenities)
				: MCuisine.getCuisineIds(mSearchContext.mSearchFilter.mRestaurantCuisines);
		ListView listView = getListView();
		listView.setItemChecked(0, selectedIds.isEmpty());
		for (int i = 0; i < mRowIds.size(); i++) {
			listView.setItemChecked(i + 1, selectedIds.contains(mRowIds.get(i)));
		}
	}
}
