/*
 * Shows address suggestions as styled text rows. The first one to three rows are shortcut entries
 * drawn in a hint colour, and later rows are black, optionally with an icon for a matched place.
 * The number of leading rows depends on two flags read once in the constructor: whether the user
 * is in the city and whether the shared search filter has a maximum longitude set. Rows at or
 * after mMaxHeadersCount are paired with mPoiMatchesList by offset, and that match's entity-type
 * bit flags pick the icon.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.MKeywordContext;
import com.fendario.android.lib.common.services.thrift.gen.DestinationGeographyClass;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.List;

public class AddressGeocoderAdapter extends ArrayAdapter<Spanned> {
    
    private boolean mUserInCity = false;
    private boolean mShowCurrentMapView = false;
    private SearchContextHelper mSearchContext;
    private List<MKeywordContext> mPoiMatchesList;
    /**
     * Number of rows before the first place match; row position minus this value indexes
     * mPoiMatchesList.
     */
    private int mMaxHeadersCount = 0;
    private int mGeographyClass;
    LayoutInflater mInflater;
    private int mLayoutViewResource;
    private List<Spanned> resultsList;
    /**
     * The city flag, map-view flag and geography class are read only here, so later changes need a
     * new adapter.
     */
    public AddressGeocoderAdapter(Context context, int viewResource, List<Spanned> resultsList, List<MKeywordContext> mPoiMatchesList, int maxHeadersCount){
        super(context, viewResource, resultsList);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutViewResource = viewResource;
        this.resultsList = resultsList;
        mUserInCity = CityLocationHelper.isUserLocationInCity();
        mSearchContext = SearchContextHelper.getInstance();
        if(mSearchContext.mSearchFilter.isSetMaxLon())
            mShowCurrentMapView = true;
        else
            mShowCurrentMapView = false;
        
        this.mPoiMatchesList = mPoiMatchesList;
        this.mMaxHeadersCount = maxHeadersCount;
        this.mGeographyClass = CityLocationHelper.getGeographyClass();
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            // Inflated with no parent, so the layout root's parameters are not resolved against
            // the list.
            convertView = mInflater.inflate(mLayoutViewResource, null);
            holder = new ViewHolder();
            holder.addressTextView = (TextView)convertView.findViewById(R.id.title);
            holder.image = (ImageView)convertView.findViewById(R.id.image);
            holder.addressTextView2 =  (TextView)convertView.findViewById(R.id.title2);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // This reads the text this row is about to show, which is set only at the end.
        // This branch leaves the image and the second line as they were.
        if(resultsList.get(position).toString().equalsIgnoreCase(getContext().getResources().getString(R.string.place_not_found))){
        	holder.addressTextView.setTextColor(Color.BLACK);
        }else{
	        // Recycled rows may still carry an icon or a visible second line from an earlier item,
	        // so both are cleared before styling.
	        holder.image.setImageBitmap(null);
	        holder.addressTextView2.setVisibility(View.GONE);
	        // Together the four hint branches colour 1 + (in city ? 1 : 0) + (map view ? 1 : 0)
	        // leading rows: rows 0 to 2 in the city with a map view, and only row 0 outside the
	        // city without one.
	        if(position >= 0 && position < 2 && mUserInCity){
	             //User current location
	             holder.addressTextView.setTextColor(getContext().getResources().getColor(R.color.near_edit_text_hint));
	        }
	        else if(position >= 0 && position < 1 && !mUserInCity){
	            holder.addressTextView.setTextColor(getContext().getResources().getColor(R.color.near_edit_text_hint));
	        }
	        else if(position >= 0 && position < 2 && mShowCurrentMapView && !mUserInCity){
	            holder.addressTextView.setTextColor(getContext().getResources().getColor(R.color.near_edit_text_hint));
	        }
	        else if(position >= 0 && position < 3 && mShowCurrentMapView && mUserInCity){
	            holder.addressTextView.setTextColor(getContext().getResources().getColor(R.color.near_edit_text_hint));
	        }
	        else{
	            holder.addressTextView.setTextColor(Color.BLACK);
	            // Needs a match in mPoiMatchesList for every row at or after mMaxHeadersCount;
	            // with 3 header rows, for example, row 5 uses match 2.
	            if(mPoiMatchesList.size() > 0 && position >= mMaxHeadersCount){
	                MKeywordContext poiMatch = mPoiMatchesList.get(position - mMaxHeadersCount); 
	                // Flags are tested in order and the first set bit wins, so a match that is
	                // both restaurant and hotel gets the restaurant marker; a match with none of
	                // these flags gets no icon.
	                if((poiMatch.entityType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()){
	                    holder.image.setImageResource(R.drawable.icon_typeahead_location_marker_restaurant);
	                }
	                else if((poiMatch.entityType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()){
	                    holder.image.setImageResource(R.drawable.icon_typeahead_location_marker_hotel);
	                }
	                else if((poiMatch.entityType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()){
	                    holder.image.setImageResource(R.drawable.icon_typeahead_location_marker_attraction);
	                }
	                else if((poiMatch.entityType & SearchEntityType.TOUR.getValue()) == SearchEntityType.TOUR.getValue()){
	                    holder.image.setImageResource(R.drawable.icon_typeahead_location_marker_tour);
	                }
	                else if((poiMatch.entityType & SearchEntityType.NEIGHBORHOOD.getValue()) == SearchEntityType.NEIGHBORHOOD.getValue()){
	                    holder.image.setImageResource(R.drawable.icon_type_ahead_neighborhoods);
	                    holder.addressTextView.setTextAppearance(getContext(), R.style.textview_light_green_bold_text);
	                    // The "neighborhood" subtitle appears only when the current destination's
	                    // geography class is City.
	                    if(mGeographyClass == DestinationGeographyClass.City.getValue()){
	                        holder.addressTextView2.setVisibility(View.VISIBLE);
	                        holder.addressTextView2.setText(R.string.neighborhood);
	                        holder.addressTextView2.setTextColor(Color.BLACK);
	                    }
	                }
	            }
	        }
        }
        // Text is set last on every path, including the not-found row.
        holder.addressTextView.setText(resultsList.get(position));
        return convertView;
    }
    
    static class ViewHolder {
        TextView addressTextView;
        ImageView image;
        TextView addressTextView2;
    }
}
