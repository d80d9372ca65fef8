/*
 * Binds type-ahead search suggestions, each an MKeywordContext, to rows with a title, an optional
 * type icon and an optional subtitle. entityType is read as a bit set. Whether any category bit is
 * set decides the title style, and an else-if chain picks the icon or subtitle from the first bit
 * that matches. Some icon choices also read the shared search filter from SearchContextHelper, so
 * an item carrying several type bits can show the icon of the filter's current type. update swaps
 * in a new result list and a new query together.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.MKeywordContext;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.utils.StringUtils;

import java.util.List;

public class InstantSearchListItemAdapter extends ListItemAdapter<MKeywordContext> {

	private int mCategoriesTextColor;
	private int mDefaultTextcolor;

	/**
	 * Text typed by the user. It is highlighted in non-category titles, and when it is null the
	 * title is not bound at all.
	 */
	private String mQuery;

	/**
	 * UI strings are looked up once here instead of on every getView call.
	 */
	private String mStringSeeAll;
	private String mStringRestaurants;
	private String mStringSearchFor;

	public InstantSearchListItemAdapter(Context context, int textViewResourceId,
			List<MKeywordContext> objects, String query) {
		super(context, textViewResourceId, objects);
		mQuery = query;
		mCategoriesTextColor = context.getResources().getColor(R.color.ta_green);
		mDefaultTextcolor = Color.BLACK;

		mStringSeeAll = getContext().getString(R.string.see_all);
		mStringRestaurants = getContext().getString(R.string.restaurants);
		mStringSearchFor = getContext().getString(R.string.search_for);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.instant_search_list_item, null);

			holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.title);
			holder.image = (ImageView)convertView.findViewById(R.id.image);
			holder.subtitle = (TextView)convertView.findViewById(R.id.title2);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		MKeywordContext item = getItem(position);
		SearchContextHelper searchContextHelper = SearchContextHelper.getInstance();

		// Title text and colour are set only while a query is present.
		if (mQuery != null) {

			// Any one of the four category bits gives a nonzero AND. Such titles are bolded whole
			// in the category colour instead of having the query text marked inside them.
			if ((item.entityType
					& (SearchEntityType.CUISINE.getValue() | SearchEntityType.AMENITY.getValue()
							| SearchEntityType.ATTRACTION_TYPE.getValue() | SearchEntityType.KEYWORD_ENTITY
								.getValue())) > 0)
			{
				holder.name.setTextColor(mCategoriesTextColor);
				holder.name.setText(Html.fromHtml("<b>" + item.fulltext + "</b>"));
			}
			else {
				holder.name.setText(Html.fromHtml(StringUtils.replaceQueryText(item.fulltext, mQuery)));
				holder.name.setTextColor(mDefaultTextcolor);
			}
		}

		// Every row is reset to a visible empty icon and a hidden subtitle, because each branch
		// below changes only what its type needs and views are recycled between types. An item
		// that matches no branch keeps this empty state.
		holder.image.setVisibility(View.VISIBLE);
		holder.image.setImageDrawable(null);
		holder.subtitle.setVisibility(View.GONE);

		// Branches are tried in order and the first matching bit wins. For example, an item with
		// both the CUISINE and RESTAURANT bits gets the cuisine subtitle and no icon.
		if ((item.entityType & SearchEntityType.CUISINE.getValue()) == SearchEntityType.CUISINE.getValue()) {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(mStringSeeAll + " " + item.fulltext + " " + mStringRestaurants);
			holder.image.setVisibility(View.GONE);
		}
		else if ((item.entityType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue())
		{

			holder.image.setImageResource(R.drawable.icon_type_ahead_restaurant);
		}
		else if ((item.entityType & SearchEntityType.ATTRACTION_TYPE.getValue()) == SearchEntityType.ATTRACTION_TYPE
				.getValue())
		{
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(mStringSeeAll + " " + item.fulltext);
			holder.image.setVisibility(View.GONE);
		}
		else if ((item.entityType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
			holder.image.setImageResource(R.drawable.icon_type_ahead_hotel);
		}

		else if ((item.entityType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()
				&& searchContextHelper.mSearchFilter.searchEntityType == SearchEntityType.ATTRACTION.getValue())
		{

			// Reached only when the filter's type is exactly ATTRACTION. These four
			// filter-dependent branches come before the plain ones. With the filter set to
			// NIGHTLIFE, an item with both ATTRACTION and NIGHTLIFE bits fails this test and gets
			// the nightlife icon. With any other filter, the plain ATTRACTION test below matches
			// first and the item gets the attraction icon.
			holder.image.setImageResource(R.drawable.icon_type_ahead_attraction);
		}
		else if ((item.entityType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION
				.getValue()
				&& searchContextHelper.mSearchFilter.searchEntityType == SearchEntityType.TOUR_ATTRACTION.getValue())
		{

			holder.image.setImageResource(R.drawable.icon_type_ahead_guided_tour);
		}
		else if ((item.entityType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()
				&& searchContextHelper.mSearchFilter.searchEntityType == SearchEntityType.NIGHTLIFE.getValue())
		{

			holder.image.setImageResource(R.drawable.icon_type_ahead_nightlife);
		}
		else if ((item.entityType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()
				&& searchContextHelper.mSearchFilter.searchEntityType == SearchEntityType.SHOPPING.getValue())
		{

			holder.image.setImageResource(R.drawable.icon_type_ahead_shopping);
		}

		else if ((item.entityType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()) {

			// Plain fallbacks, used when the filter's type did not pick one of the item's bits.
			holder.image.setImageResource(R.drawable.icon_type_ahead_attraction);
		}
		else if ((item.entityType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION
				.getValue())
		{

			holder.image.setImageResource(R.drawable.icon_type_ahead_guided_tour);
		}
		else if ((item.entityType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()) {
			holder.image.setImageResource(R.drawable.icon_type_ahead_nightlife);
		}
		else if ((item.entityType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()) {
			holder.image.setImageResource(R.drawable.icon_type_ahead_shopping);
		}
		else if ((item.entityType & SearchEntityType.TOUR.getValue()) == SearchEntityType.TOUR.getValue()) {
			holder.image.setImageResource(R.drawable.icon_type_ahead_tour);
		}
		else if ((item.entityType & SearchEntityType.TRANSIT.getValue()) == SearchEntityType.TRANSIT.getValue()) {
			holder.image.setImageResource(R.drawable.icon_type_ahead_metro);
		}

		else if ((item.entityType & SearchEntityType.KEYWORD_ENTITY.getValue()) == SearchEntityType.KEYWORD_ENTITY
				.getValue())
		{
			// KEYWORD_ENTITY is tested last, so the "search for" subtitle appears only when no bit
			// above matched.
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(mStringSearchFor + " " + item.fulltext);
			holder.image.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Items and query are replaced together, so rows rebuilt by the closing notifyDataSetChanged
	 * mark the new query within the new items.
	 */
	public void update(List<MKeywordContext> objects, String query) {
		clear();
		mQuery = query;
		for (MKeywordContext item : objects) {
			add(item);
		}
		notifyDataSetChanged();
	}

	private static class ViewHolder {

		TextView name;
		ImageView image;
		TextView subtitle;

	}
}
