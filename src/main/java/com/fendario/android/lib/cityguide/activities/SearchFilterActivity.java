/*
 * Lets the user narrow the current search held in the shared SearchContextHelper instance by
 * editing its search filter in place, rather than passing values back. onCreate takes a string
 * snapshot of the filter. initView then builds the location selector and shows only the filter
 * block that matches the search entity type: things to do, hotels, restaurants or tours. onResume
 * rebuilds that block so labels reflect choices made in SearchFilterListSelectorActivity, and
 * every row, spinner and picker change writes straight into the shared filter. When the screen
 * pauses, the filter is compared with the snapshot and a new search starts only if the two differ.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.constants.PreferenceConst;
import com.fendario.android.lib.cityguide.helpers.GeocoderHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.helpers.SegmentControllerHelper;
import com.fendario.android.lib.cityguide.models.MAmenity;
import com.fendario.android.lib.cityguide.models.MAttractionType;
import com.fendario.android.lib.cityguide.models.MAttractionTypeCategory;
import com.fendario.android.lib.cityguide.models.MCuisine;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.LocationFilterSelectorView;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchFilterActivity extends CGActivity
{
    /**
     * Background geocoder search, kept so onDestroy can interrupt it; null when none is held.
     */
    private GeocoderHelper.GeocoderSearchThread mGeocoderSearchThread;

    /**
     * String form of the search filter taken in onCreate; updateSearchFilter compares the current
     * filter with it to decide whether anything changed.
     */
    private String mSavedSearchFilterString;
    /**
     * Shared search state; every listener on this screen mutates its mSearchFilter directly.
     */
    private SearchContextHelper mSearchContext;
    private LocationFilterSelectorView mLocationFilterView;

    /**
     * Container that showThingsToDoFilters empties and refills; its direct children are the
     * inflated item views, which unselectAllThingsToDoRows walks.
     */
    private ViewGroup mThingsToDoLayout;
    /**
     * The "all types" item, always added as the first child of mThingsToDoLayout; its row carries
     * no tag, which is how the click listeners tell it apart from category or type rows.
     */
    private ViewGroup mThingsToDoLayoutFirstItem;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.search_filter );
        mSearchContext = SearchContextHelper.getInstance( );
        // Taken before initView so the baseline is the filter as it was on entry, before any
        // spinner listener fires and writes into it.
        mSavedSearchFilterString = mSearchContext.mSearchFilter.toString( );
        initView( );
    }

    @Override
    public void onPause( )
    {
        super.onPause( );
        // Runs on every pause, including when an amenity or cuisine picker is opened, not only
        // when this screen finishes.
        updateSearchFilter();
    }

    @Override
    protected void onResume( )
    {
        super.onResume( );
        // Resume also follows onCreate, so on first display the filter block built by initView is
        // built a second time; showThingsToDoFilters empties its container first, so rows are not
        // duplicated.
        updateCategoriesOnButtons();
    }

    @Override
    public void onDestroy( )
    {
        if ( this.mGeocoderSearchThread != null )
        {
            // Stops a running geocoder search so it does not outlive the activity.
            this.mGeocoderSearchThread.interrupt( );
        }
        super.onDestroy( );
    }

    @Override
    public void onBackPressed( )
    {
        super.onBackPressed( );
        // Passing 0 for both animations suppresses the exit transition; it follows the finish done
        // by super.onBackPressed.
        overridePendingTransition( 0, 0 );
    }

    /**
     * Setup the header, the location filter and the filters for the current search type.
     */
    private void initView( )
    {
        HeaderActionBarView header = (HeaderActionBarView) findViewById( R.id.header );
        header.setTitle( getString( R.string.filter ) );
        header.showRightButton( );
        Button rightButton = header.getRightButton( );
        rightButton.setText( getString( R.string.search ) );
        rightButton.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                // Does not start a search itself; finishing leads to onPause, where
                // updateSearchFilter decides whether a new search is needed. The OK button below
                // behaves the same way.
                setResult( Activity.RESULT_OK );
                finish( );
                overridePendingTransition( 0, 0 );
            }
        } );

        this.mLocationFilterView = (LocationFilterSelectorView) findViewById( R.id.locationFilterLayout );
        mLocationFilterView.init( this );
        mLocationFilterView.showFilterList( );

        LinearLayout noFilterMessageLayout = (LinearLayout) findViewById( R.id.noFilterMessageLayout );
        // Hidden first and made visible only in the final branch, when the entity type matches
        // none of the filter blocks.
        noFilterMessageLayout.setVisibility( View.GONE );

        // Only the first matching branch runs, so the things-to-do check takes precedence over the
        // hotel, restaurant and tour checks.
        if ( mSearchContext.mSearchFilter.isSearchEntityTypeThingsToDo( ) )
        {
            showThingsToDoFilters( );
        }
        else if ( mSearchContext.mSearchFilter.isSearchEntityTypeWithUtilities( SearchEntityType.HOTEL.getValue( ) ) )
        {
            showHotelFilters( );
        }
        else if ( mSearchContext.mSearchFilter.isSearchEntityTypeWithUtilities( SearchEntityType.RESTAURANT.getValue( ) ) )
        {
            showRestaurantFilters( );
        }
        else if ( mSearchContext.mSearchFilter.isSearchEntityTypeWithUtilities( SearchEntityType.TOUR.getValue( ) ) )
        {
            showTourFilters( );
        }
        else
        {
            noFilterMessageLayout.setVisibility( View.VISIBLE );
        }

        Button okButton = (Button) findViewById( R.id.ok );
        okButton.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                setResult( Activity.RESULT_OK );
                finish( );
                overridePendingTransition( 0, 0 );
            }
        } );

        // The price segment control is filled with the restaurant ranges for every search type,
        // not only for restaurants.
        SegmentControllerHelper.populatePriceRangeSegmentControllers( (LinearLayout) findViewById( R.id.priceSegmentControlLayout ),
            PreferenceConst.RESTAURANT_PRICE_RANGE );
    }

    /**
     * Binds the hotel price and star spinners to the filter's location filter in both directions:
     * listeners write each selection into it, and the code after each listener selects the entry
     * that matches its current values.
     */
    private void initHotelFilters( )
    {
        final Spinner hotelPriceRangeSelector = (Spinner) findViewById( R.id.hotelPriceRangeSelector );
        ArrayAdapter<CharSequence> hotelPriceAdapter = ArrayAdapter.createFromResource( this, R.array.hotel_price_ranges,
            android.R.layout.simple_spinner_item );
        hotelPriceAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        hotelPriceRangeSelector.setAdapter( hotelPriceAdapter );
        hotelPriceRangeSelector.setOnItemSelectedListener( new Spinner.OnItemSelectedListener( )
        {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                // Position 0 is the "no range" entry; position k maps to HOTEL_PRICE_RANGE[k - 1],
                // so position 2 applies the bounds of HOTEL_PRICE_RANGE[1].
                if ( position == 0 )
                {
                    // Zeroing before unsetting leaves the stored fields at 0, since Thrift unset
                    // methods only clear the is-set flag; the restore loop below reads minPrice
                    // and maxPrice directly.
                    mSearchContext.mSearchFilter.locationFilter.setMinPrice( 0 );
                    mSearchContext.mSearchFilter.locationFilter.setMaxPrice( 0 );

                    mSearchContext.mSearchFilter.locationFilter.unsetMinPrice( );
                    mSearchContext.mSearchFilter.locationFilter.unsetMaxPrice( );
                }
                else
                {
                    // A missing location filter is created here, before a range is written into
                    // it.
                    if ( mSearchContext.mSearchFilter.locationFilter == null )
                    {
                        mSearchContext.mSearchFilter.locationFilter = new TALocation( );
                    }
                    mSearchContext.mSearchFilter.locationFilter.setMinPrice( PreferenceConst.HOTEL_PRICE_RANGE[position - 1].mLowerBound );
                    mSearchContext.mSearchFilter.locationFilter.setMaxPrice( PreferenceConst.HOTEL_PRICE_RANGE[position - 1].mUpperBound );
                }

            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {

            }
        } );

        // Restores the spinner from the filter: the first range whose two bounds both equal the
        // stored prices is selected at i + 1, skipping the "no range" entry; with no match the
        // spinner stays at position 0.
        for ( int i = 0; i < PreferenceConst.HOTEL_PRICE_RANGE.length; i++ )
        {
            if ( mSearchContext.mSearchFilter.locationFilter.minPrice == PreferenceConst.HOTEL_PRICE_RANGE[i].mLowerBound
                && mSearchContext.mSearchFilter.locationFilter.maxPrice == PreferenceConst.HOTEL_PRICE_RANGE[i].mUpperBound )
            {
                hotelPriceRangeSelector.setSelection( i + 1 );
                break;
            }
        }

        final Spinner hotelStarSelector = (Spinner) findViewById( R.id.hotelStarSelector );
        ArrayAdapter<CharSequence> hotelStarAdapter = ArrayAdapter.createFromResource( this, R.array.hotel_stars,
            android.R.layout.simple_spinner_item );
        hotelStarAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        hotelStarSelector.setAdapter( hotelStarAdapter );
        hotelStarSelector.setOnItemSelectedListener( new Spinner.OnItemSelectedListener( )
        {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                // Position 0 means any class; otherwise the position itself is stored, so position
                // 3 stores hotel class 3.
                if ( position == 0 )
                {
                    // As with prices, writing 0 before unsetting makes getHotelClass return 0
                    // afterwards, which the selection call at the end maps back to the first
                    // entry.
                    mSearchContext.mSearchFilter.locationFilter.setHotelClass( (short) 0 );
                    mSearchContext.mSearchFilter.locationFilter.unsetHotelClass( );
                }
                else
                {
                    mSearchContext.mSearchFilter.locationFilter.setHotelClass( (short) position );
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {

            }
        } );

        // The stored class is used directly as the spinner position, the inverse of the listener's
        // mapping.
        hotelStarSelector.setSelection( mSearchContext.mSearchFilter.locationFilter.getHotelClass( ), true );
    }

    private void showHotelFilters( )
    {
        initHotelFilters( );
        LinearLayout hotelFilters = (LinearLayout) findViewById( R.id.hotelFilters );
        hotelFilters.setVisibility( View.VISIBLE );

        Button selector = (Button) findViewById( R.id.amenitiesSelector );
        // The label lists the chosen amenity names joined by commas, or the "any amenities" text
        // when none are chosen; because onResume calls this method too, the label is rebuilt after
        // returning from the picker.
        if ( mSearchContext.mSearchFilter.mHotelAmenities.size( ) > 0 )
        {
            selector.setText( StringUtils.join( MAmenity.getAmenitieNames( mSearchContext.mSearchFilter.mHotelAmenities ), ", " ) );
        }
        else
        {
            selector.setText( getResources( ).getString( R.string.any_amenities ) );
        }
        selector.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                // Started without expecting a result; the boolean extra picks which list the
                // selector shows, and the label is refreshed from the shared filter when this
                // screen resumes.
                Intent intent = new Intent( SearchFilterActivity.this, SearchFilterListSelectorActivity.class );
                intent.putExtra( "show_amenities", true );
                startActivity( intent );
            }
        } );
    }

    private void showRestaurantFilters( )
    {
        LinearLayout restaurantFilters = (LinearLayout) findViewById( R.id.restaurantFilters );
        restaurantFilters.setVisibility( View.VISIBLE );

        Button cuisinesSelector = (Button) findViewById( R.id.cuisinesSelector );
        // Same labelling as for amenities: joined cuisine names, or the "all cuisines" text when
        // the list is empty.
        if ( mSearchContext.mSearchFilter.mRestaurantCuisines.size( ) > 0 )
        {
            cuisinesSelector.setText( StringUtils.join( MCuisine.getCuisineNames( mSearchContext.mSearchFilter.mRestaurantCuisines ), ", " ) );
        }
        else
        {
            cuisinesSelector.setText( getResources( ).getString( R.string.all_cuisines ) );
        }
        cuisinesSelector.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                Intent intent = new Intent( SearchFilterActivity.this, SearchFilterListSelectorActivity.class );
                // The "show_cuisines" extra selects the cuisine list instead of the amenity list.
                intent.putExtra( "show_cuisines", true );
                startActivity( intent );
            }
        } );
    }

    /**
     * Builds the checklist rows for things to do. For attraction searches the rows are attraction
     * categories and clicks edit mAttractionCategories. For shopping or nightlife the rows are the
     * attraction types of that single category and clicks edit mAttractionTypes. The untagged
     * "all" row always comes first.
     */
    private void showThingsToDoFilters( )
    {
        mThingsToDoLayout = (ViewGroup) findViewById( R.id.thingsToDoLayout );
        // Emptied first because this method runs from both initView and onResume.
        mThingsToDoLayout.removeAllViews( );

        LinearLayout thingsToDoFilters = (LinearLayout) findViewById( R.id.thingsToDoFilters );
        thingsToDoFilters.setVisibility( View.VISIBLE );

        List<MAttractionTypeCategory> attractionCategories = new ArrayList<MAttractionTypeCategory>( );
        MAttractionTypeCategory attractionCategory = null;
        List<MAttractionType> attractionTypes = new ArrayList<MAttractionType>( );

        TextView thingsToDoTitle = (TextView) findViewById( R.id.thingsToDoTitle );

        mThingsToDoLayoutFirstItem = (ViewGroup) getLayoutInflater( ).inflate( R.layout.search_filter_things_to_do_item, null );
        LinearLayout firstRow = (LinearLayout) mThingsToDoLayoutFirstItem.findViewById( R.id.row );
        TextView firstRowText = (TextView) firstRow.findViewById( R.id.text );
        // The entity type is a bit set; each test checks that every bit of one type is present,
        // tried in the order attraction, shopping, nightlife.
        if ( ( mSearchContext.mSearchFilter.searchEntityType & SearchEntityType.ATTRACTION.getValue( ) ) == SearchEntityType.ATTRACTION
            .getValue( ) )
        {
            thingsToDoTitle.setText( getString( R.string.filter ) + " " + getString( R.string.attractions ) + " " + getString( R.string.by ) );

            // These categories are left out of the attraction list.
            List<String> categoriesForAttraction = new ArrayList<String>( );
            categoriesForAttraction.add( "Nightlife" );
            categoriesForAttraction.add( "Shopping" );
            categoriesForAttraction.add( "Tours" );
            attractionCategories = MAttractionTypeCategory.getAllAttractionCategoriesExcept( categoriesForAttraction );

            firstRowText.setText( "All Attraction Types" );
        }
        else if ( ( mSearchContext.mSearchFilter.searchEntityType & SearchEntityType.SHOPPING.getValue( ) ) == SearchEntityType.SHOPPING
            .getValue( ) )
        {
            thingsToDoTitle.setText( getString( R.string.filter ) + " " + getString( R.string.shopping ) + " " + getString( R.string.by ) );
            attractionCategory = MAttractionTypeCategory.getAttractionTypeCategoryByName( "Shopping" );
            firstRowText.setText( "All Shopping Types" );
        }
        else if ( ( mSearchContext.mSearchFilter.searchEntityType & SearchEntityType.NIGHTLIFE.getValue( ) ) == SearchEntityType.NIGHTLIFE
            .getValue( ) )
        {
            thingsToDoTitle.setText( getString( R.string.filter ) + " " + getString( R.string.nightlife ) + " " + getString( R.string.by ) );
            attractionCategory = MAttractionTypeCategory.getAttractionTypeCategoryByName( "Nightlife" );
            firstRowText.setText( "All Nightlife Types" );
        }
        else
        {
            // Any other things-to-do type hides the block and adds no rows.
            thingsToDoFilters.setVisibility( View.GONE );
            thingsToDoTitle.setVisibility( View.GONE );
            return;
        }

        // Only the shopping and nightlife branches set a category; attraction searches leave
        // attractionTypes empty and use the category branch below.
        if ( attractionCategory != null )
        {
            attractionTypes = MAttractionType.getAttractionTypesForAttractionTypeCategory( attractionCategory.attractionTypeCategoryId );
        }

        // Registered as a type listener first; in the category branch it is replaced, because a
        // view keeps only one click listener.
        setOnClickListenerThingsToDo( firstRow );
        mThingsToDoLayout.addView( mThingsToDoLayoutFirstItem );

        // A non-empty category list means an attraction search, so rows represent categories
        // rather than types.
        if ( attractionCategories.size( ) > 0 )
        {
            // the "all" row must also clear the selected categories
            setOnClickListenerThingsToDoCategory( firstRow );

            // The "all" row starts checked when no category is selected.
            if ( mSearchContext.mSearchFilter.mAttractionCategories.size( ) == 0 )
            {
                setThingsToDoRowStyle( mThingsToDoLayoutFirstItem, true );
            }

            for ( MAttractionTypeCategory category : attractionCategories )
            {
                ViewGroup item = (ViewGroup) getLayoutInflater( ).inflate( R.layout.search_filter_things_to_do_item, null );

                LinearLayout row = (LinearLayout) item.findViewById( R.id.row );
                row.setTag( category );
                TextView text = (TextView) row.findViewById( R.id.text );
                text.setText( category.name );

                if ( containsAttractionCategory( mSearchContext.mSearchFilter.mAttractionCategories, category ) )
                {
                    setThingsToDoRowStyle( row, true );
                }

                // A category row is also checked when any selected attraction type belongs to it;
                // the "all" row is then unchecked even if no category itself is selected.
                for ( MAttractionType attrType : mSearchContext.mSearchFilter.mAttractionTypes )
                {
                    if ( attrType.attractionTypeCategoryId.intValue( ) == category.attractionTypeCategoryId )
                    {
                        setThingsToDoRowStyle( mThingsToDoLayoutFirstItem, false );
                        setThingsToDoRowStyle( row, true );
                        break;
                    }
                }

                setOnClickListenerThingsToDoCategory( row );
                mThingsToDoLayout.addView( item );
            }
        }
        else
        {
            // Type rows: "all" starts checked when no type is selected, and each type row is
            // checked when its id is in the filter.
            if ( mSearchContext.mSearchFilter.mAttractionTypes.size( ) == 0 )
            {
                setThingsToDoRowStyle( mThingsToDoLayoutFirstItem, true );
            }

            for ( MAttractionType attractioType : attractionTypes )
            {
                ViewGroup item = (ViewGroup) getLayoutInflater( ).inflate( R.layout.search_filter_things_to_do_item, null );

                LinearLayout row = (LinearLayout) item.findViewById( R.id.row );
                row.setTag( attractioType );
                TextView text = (TextView) row.findViewById( R.id.text );
                text.setText( attractioType.name );

                if ( containsAttractionType( mSearchContext.mSearchFilter.mAttractionTypes, attractioType ) )
                {
                    setThingsToDoRowStyle( row, true );
                }

                setOnClickListenerThingsToDo( row );
                mThingsToDoLayout.addView( item );
            }
        }
    }

    /**
     * Toggles a category in mAttractionCategories. Every click first clears mAttractionTypes, so
     * choosing by category drops any type-level selection. The untagged "all" row unchecks every
     * row, checks itself and clears the categories. A category row is removed if present,
     * rechecking "all" once the list is empty, or otherwise added.
     */
    private void setOnClickListenerThingsToDoCategory( View row )
    {
        row.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                MAttractionTypeCategory clickedAttractionCategory = (MAttractionTypeCategory) v.getTag( );

                mSearchContext.mSearchFilter.mAttractionTypes.clear( );

                if ( clickedAttractionCategory == null )
                {
                    unselectAllThingsToDoRows( );
                    setThingsToDoRowStyle( v, true );
                    mSearchContext.mSearchFilter.mAttractionCategories.clear( );
                }
                else
                {
                    setThingsToDoRowStyle( mThingsToDoLayoutFirstItem, false );

                    if ( containsAttractionCategory( mSearchContext.mSearchFilter.mAttractionCategories, clickedAttractionCategory ) )
                    {
                        removeAttractionCategory( mSearchContext.mSearchFilter.mAttractionCategories, clickedAttractionCategory );
                        setThingsToDoRowStyle( v, false );

                        if ( mSearchContext.mSearchFilter.mAttractionCategories.size( ) == 0 )
                        {
                            setThingsToDoRowStyle( mThingsToDoLayoutFirstItem, true );
                        }
                    }
                    else
                    {
                        mSearchContext.mSearchFilter.mAttractionCategories.add( clickedAttractionCategory );
                        setThingsToDoRowStyle( v, true );
                    }
                }
            }
        } );
    }

    /**
     * Same toggle logic for mAttractionTypes, leaving the category list untouched. Example: with
     * types A and B selected, clicking A removes it and unchecks its row; clicking B then empties
     * the list and the "all" row becomes checked again.
     */
    private void setOnClickListenerThingsToDo( View row )
    {
        row.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                MAttractionType clickedAttractionType = (MAttractionType) v.getTag( );
                if ( clickedAttractionType == null )
                {
                    unselectAllThingsToDoRows( );
                    setThingsToDoRowStyle( v, true );
                    mSearchContext.mSearchFilter.mAttractionTypes.clear( );
                }
                else
                {
                    setThingsToDoRowStyle( mThingsToDoLayoutFirstItem, false );

                    if ( containsAttractionType( mSearchContext.mSearchFilter.mAttractionTypes, clickedAttractionType ) )
                    {
                        removeAttractionType( mSearchContext.mSearchFilter.mAttractionTypes, clickedAttractionType );
                        setThingsToDoRowStyle( v, false );

                        if ( mSearchContext.mSearchFilter.mAttractionTypes.size( ) == 0 )
                        {
                            setThingsToDoRowStyle( mThingsToDoLayoutFirstItem, true );
                        }
                    }
                    else
                    {
                        mSearchContext.mSearchFilter.mAttractionTypes.add( clickedAttractionType );
                        setThingsToDoRowStyle( v, true );
                    }
                }
            }
        } );
    }

    /**
     * Finds the text and check icon by id under the given view. INVISIBLE rather than GONE keeps
     * the icon's space, so the text does not shift when a row is toggled.
     */
    private void setThingsToDoRowStyle( View viewGroup, boolean clicked )
    {
        TextView text = (TextView) viewGroup.findViewById( R.id.text );
        ImageView checkIcon = (ImageView) viewGroup.findViewById( R.id.checkIcon );

        if ( clicked )
        {
            checkIcon.setVisibility( View.VISIBLE );
            text.setTextColor( getResources( ).getColor( R.color.dark_green ) );
        }
        else
        {
            checkIcon.setVisibility( View.INVISIBLE );
            text.setTextColor( Color.BLACK );
        }
    }

    private void unselectAllThingsToDoRows( )
    {
        // Walks only the direct children, the inflated items, and lets the style lookup find each
        // item's text and icon.
        for ( int i = 0; i < mThingsToDoLayout.getChildCount( ); i++ )
        {
            ViewGroup row = (ViewGroup) mThingsToDoLayout.getChildAt( i );
            setThingsToDoRowStyle( row, false );
        }
    }

    /**
     * Matches by category id rather than object identity, so a separately loaded instance with the
     * same id still counts as selected.
     */
    private boolean containsAttractionCategory( List<MAttractionTypeCategory> attractionCategories,
                                                MAttractionTypeCategory attractionCategorySelected )
    {
        boolean found = false;
        for ( MAttractionTypeCategory attrCategory : attractionCategories )
        {
            if ( attrCategory.attractionTypeCategoryId == attractionCategorySelected.attractionTypeCategoryId )
            {
                found = true;
                break;
            }
        }
        return found;
    }

    private void removeAttractionCategory( List<MAttractionTypeCategory> attractionCategories,
                                           MAttractionTypeCategory attractionCategorySelected )
    {
        // The remove is followed at once by break: continuing an enhanced for loop over a list
        // just modified would throw ConcurrentModificationException. Only the first match is
        // removed.
        for ( MAttractionTypeCategory attrCategory : attractionCategories )
        {
            if ( attrCategory.attractionTypeCategoryId == attractionCategorySelected.attractionTypeCategoryId )
            {
                attractionCategories.remove( attrCategory );
                break;
            }
        }
    }

    /**
     * Matches by attractionTypeId in the same way as the category lookup.
     */
    private boolean containsAttractionType( List<MAttractionType> attractionTypes,
                                            MAttractionType attractionTypeSelected )
    {
        boolean found = false;
        for ( MAttractionType attrType : attractionTypes )
        {
            if ( attrType.attractionTypeId == attractionTypeSelected.attractionTypeId )
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Same remove-then-break pattern as removeAttractionCategory, removing only the first type
     * with a matching id.
     */
    private void removeAttractionType( List<MAttractionType> attractionTypes, MAttractionType attractionTypeSelected )
    {
        for ( MAttractionType attrType : attractionTypes )
        {
            if ( attrType.attractionTypeId == attractionTypeSelected.attractionTypeId )
            {
                attractionTypes.remove( attrType );
                break;
            }
        }
    }

    /**
     * Tour searches show no extra filters and, unlike unmatched types, no "no filter" message
     * either.
     */
    private void showTourFilters( )
    {

    }

    /**
     * if there is any change to the search filter, perform a full new search
     */
    private void updateSearchFilter( )
    {
        // Map bounds are kept only while the current map view is the chosen location. Clearing
        // happens before the comparison, so clearing the bounds alone can count as a change.
        if ( ( mLocationFilterView != null ) && !mLocationFilterView.isCurrentMapViewSelected( ) )
        {
            mSearchContext.mSearchFilter.clearBounds( );
        }

        // Compares string forms ignoring case; when they differ, a new search is requested and the
        // views are refreshed.
        if ( !mSavedSearchFilterString.equalsIgnoreCase( mSearchContext.mSearchFilter.toString( ) ) )
        {
            mSearchContext.doNewSearch( true );
            mSearchContext.refreshViewData( true );
        }
    }

    /**
     * Follows initView's branch order but has no fallback branch, so the no-filter message stays
     * as initView left it.
     */
    private void updateCategoriesOnButtons( )
    {
        if ( mSearchContext.mSearchFilter.isSearchEntityTypeThingsToDo( ) )
        {
            showThingsToDoFilters( );
        }
        else if ( mSearchContext.mSearchFilter.isSearchEntityTypeWithUtilities( SearchEntityType.HOTEL.getValue( ) ) )
        {
            showHotelFilters( );
        }
        else if ( mSearchContext.mSearchFilter.isSearchEntityTypeWithUtilities( SearchEntityType.RESTAURANT.getValue( ) ) )
        {
            showRestaurantFilters( );
        }
        else if ( mSearchContext.mSearchFilter.isSearchEntityTypeWithUtilities( SearchEntityType.TOUR.getValue( ) ) )
        {
            showTourFilters( );
        }
    }
}
