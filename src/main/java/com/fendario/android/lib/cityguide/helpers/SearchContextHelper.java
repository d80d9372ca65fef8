/*
 * Holds the city-guide search state as one shared helper instance: the active SearchFilterIO, the
 * last place, transit, saved and check-in results, and flags telling the map whether to refresh or
 * search again. A place search fetches points of interest and tours for the filter, orders them by
 * ranking or by a best-fit score, tags each with a numbered map marker, then removes saves and
 * check-ins already in the results. Transit search queries stops and sorts them by distance when
 * the user is in the city. Both searches can run on an AsyncTask that reports through a listener,
 * and results are copied into the shared final lists.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.os.AsyncTask;
import android.util.FloatMath;
import android.util.Log;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.io.SearchFilterIO;
import com.fendario.android.lib.cityguide.io.SortableModelIO;
import com.fendario.android.lib.cityguide.map.CGMapMarker;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MNeighbourhood;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortDescriptor;
import com.fendario.android.lib.common.services.thrift.gen.SortType;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.CompareToBuilder;

public class SearchContextHelper
{
    /**
     * Used both as the batch size on a new filter and as the most items a ranking-sorted place
     * list keeps.
     */
    private static final int SEARCH_BATCH_SIZE_DEFAULT = 100;
    /**
     * Page size written into each new default filter's limit.
     */
    public static final int SEARCH_PAGINATION_LIMIT = 20;

    /**
     * Entity-type bit mask holding only the TRANSIT and SAVED bits of the previous filter, so
     * those choices survive a reset to defaults.
     */
    public int mUtilities = 0;
    /**
     * Set once, on the first default search while it is still null, and kept across later resets.
     */
    public SortType mUserSelectedSortTypeLocation = null;
    public MNeighbourhood mUserSelectedNeighbourhood = null;
    /**
     * These four lists are final and are refilled in place, so any holder of a reference sees the
     * next search's results.
     */
    public final List<ISortableModelObject> mPlaceResult = new ArrayList<ISortableModelObject>();
    public final List<ISortableModelObject> mTransitResult = new ArrayList<ISortableModelObject>();
    public final List<ISortableModelObject> mSavedResult = new ArrayList<ISortableModelObject>();
    public final List<ISortableModelObject> mCheckInResult = new ArrayList<ISortableModelObject>();
    public SearchFilterIO mSearchFilter;

    public Map<Integer, Boolean> mMapOverlaySelectionMap;
    /**
     * Flags read by callers to decide whether the map needs a redraw and whether a new search is
     * due; a reset sets both true and a finished place search clears the second.
     */
    public boolean mMapViewNeedToBeRefreshed;
    public boolean mNeedNewSearch;
    public boolean mIsSearching;

    /**
     * Set by the constructor, so the first getInstance call creates the instance and every later
     * call returns it.
     */
    private static SearchContextHelper mSearchContextHelper = null;

    /**
     * Callbacks for the async place search; the pre-call runs before the background query and the
     * post-call receives the helper's shared result lists.
     */
    public interface SearchPlacesListener
    {
        public void onPreExcecutePlaces();
        public void onPostExcecutePlaces(List<ISortableModelObject> placeResult, List<ISortableModelObject> saveResult, List<ISortableModelObject> checkInResult);
    }

    /**
     * Callbacks for the async transit search; the post-call receives the shared transit list after
     * it has been refilled.
     */
    public interface SearchTransitListener
    {
        public void onPreExcecuteTransit();
        public void onPostExcecuteTransit(List<ISortableModelObject> transitResult);
    }

    /**
     * The null check only matters on the first call, because the constructor itself stores the new
     * instance in the static field.
     */
    public static SearchContextHelper getInstance()
    {
        if (mSearchContextHelper == null)
        {
            return new SearchContextHelper();
        }
        return mSearchContextHelper;
    }

    // private constructor, use getInstance()
    private SearchContextHelper()
    {
        mSearchFilter = getDefaultSearch();
        // Stored after getDefaultSearch has run, and on that first run mSearchFilter is still
        // null, so mUtilities stays 0.
        mSearchContextHelper = this;
    }

    /**
     * Copies only the TRANSIT and SAVED bits from the current filter; every other entity-type bit
     * is dropped.
     */
    private void saveUtilitiesInSearchEntityType()
    {
        mUtilities = 0;
        if ((mSearchFilter.searchEntityType & SearchEntityType.TRANSIT.getValue()) == SearchEntityType.TRANSIT.getValue())
        {
            mUtilities = mUtilities | SearchEntityType.TRANSIT.getValue();
        }
        if ((mSearchFilter.searchEntityType & SearchEntityType.SAVED.getValue()) == SearchEntityType.SAVED.getValue())
        {
            mUtilities = mUtilities | SearchEntityType.SAVED.getValue();
        }
    }

    /**
     * Replaces the filter and, as a side effect, clears all four result lists and resets the
     * search flags.
     */
    public void setSearchToDefaultValues()
    {
        mSearchFilter = getDefaultSearch();
    }

    private SearchFilterIO getDefaultSearch()
    {
        // Reads the outgoing filter before it is replaced, so its transit and saved bits can be
        // carried into the new one.
        if (mSearchFilter != null && mSearchFilter.isSetSearchEntityType())
        {
            saveUtilitiesInSearchEntityType();
        }

        SearchFilterIO searchFilter = new SearchFilterIO();
        // Clearing here means a reset leaves no stale results on the map before the next search.
        mPlaceResult.clear();
        mSavedResult.clear();
        mTransitResult.clear();
        mCheckInResult.clear();
        mMapViewNeedToBeRefreshed = true;
        mNeedNewSearch = true;
        mIsSearching = false;

        //default is ranking
        SortDescriptor sortRankingDesc = new SortDescriptor();
        sortRankingDesc.setOrderASC(true);
        sortRankingDesc.type = SortType.RANKING;

        // The preference is chosen once: BEST_FIT when the user is inside the city, otherwise
        // RANKING; the new filter itself still sorts by ranking.
        if (mUserSelectedSortTypeLocation == null)
        {
            mUserSelectedSortTypeLocation = SortType.RANKING;

            if (CityLocationHelper.isUserLocationInCity())
            {
                mUserSelectedSortTypeLocation = SortType.BEST_FIT;
            }
        }

        // The filter starts at offset 0 with page limit 20 and batch size 100.
        searchFilter.sortDescriptor = sortRankingDesc;
        searchFilter.setLimit(SEARCH_PAGINATION_LIMIT);
        searchFilter.setBatchSize(SEARCH_BATCH_SIZE_DEFAULT);
        searchFilter.setLimitStart(0);
        // Only carried-over transit and saved bits are set, so no place type is selected until a
        // caller adds one.
        searchFilter.setSearchEntityType(mUtilities);
        searchFilter.locationFilter = new TALocation();

        return searchFilter;
    }

    /**
     * Scores each item as 1.2 times a distance ratio plus a popularity ratio, then orders the
     * items by that score using SortableModelIO's own ordering, and returns a new list.
     */
    private static List<ISortableModelObject> sortByBestMatch(List<ISortableModelObject> pois, SearchFilterIO searchFilter)
    {
        long timeStart = System.currentTimeMillis();
        List<SortableModelIO> listSort = new ArrayList<SortableModelIO>();

        final double distPriority = 1.2;

        CGContext appContext = CGContext.getInstance();

        for (ISortableModelObject poi : pois)
        {
            // The per-type total from the city stats is the scale for ranking; POIs pick
            // restaurants, hotels or attractions by their type bits, and every non-POI item uses
            // the self-guided tour count.
            long basisNumberOfType = 0;
            SortableModelIO sortableModel = new SortableModelIO();

            if (poi.getSearchEntityType() == SearchEntityType.POI.getValue())
            {
                MPointOfInterest objPOI = (MPointOfInterest) poi;

                if ((objPOI.pointOfInterestType.intValue() & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue())
                {
                    basisNumberOfType = appContext.mCityStats.numRestaurants;
                }
                else if ((objPOI.pointOfInterestType.intValue() & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue())
                {
                    basisNumberOfType = appContext.mCityStats.numHotels;
                }
                else if ((objPOI.pointOfInterestType.intValue() & SearchEntityType.THINGS_TO_DO.getValue()) != 0)
                {
                    basisNumberOfType = appContext.mCityStats.numAttractions;
                }
            }
            else
            {
                basisNumberOfType = appContext.mCityStats.numSelfGuidedTours;
            }

            // get ranking
            Long ranking = poi.getRanking() == null ? null : Long.valueOf(poi.getRanking().intValue());
            // A missing or non-positive ranking is treated as the last place in its type, which
            // makes its popularity ratio 0.
            if (ranking == null || ranking <= 0)
            {
                ranking = basisNumberOfType; // if ranking == 0, assign low rank.
            }

            // distance in miles, at least 0.1 mile
            float distInMile = DistanceHelper.getDistanceBetween(searchFilter.lat, searchFilter.lon, poi.getLatutide(), poi.getLongitude()) / 1609;
            // The 0.1 mile floor caps the distance ratio at 1 and keeps the square root away from
            // zero.
            if (distInMile < 0.1)
            {
                distInMile = 0.1f;
            }

            // One minus the squared rank fraction; for example rank 10 of 100 gives 1 - 0.01 =
            // 0.99, and rank 100 of 100 gives 0.
            double popularityRatio = 1 - ((double) ranking / basisNumberOfType) * ((double) ranking / basisNumberOfType);
            // Equals sqrt(0.1 / distance), so 0.1 mile gives 1 and 0.4 mile gives 0.5.
            double distanceRatio = (1 / FloatMath.sqrt(distInMile)) / (1 / Math.sqrt(0.1));

            // For rank 10 of 100 at 0.4 mile the score is 1.2 * 0.5 + 0.99 = 1.59.
            sortableModel.mSortNumber = distPriority * distanceRatio + popularityRatio;
            sortableModel.mItem = poi;
            listSort.add(sortableModel);
        }

        Collections.sort(listSort);
        List<ISortableModelObject> sortResult = new ArrayList<ISortableModelObject>();

        for (SortableModelIO sortableModel : listSort)
        {
            sortResult.add(sortableModel.mItem);
        }

        long timeEnd = System.currentTimeMillis();
        Log.i("search", "List<MPointOfInterest> sortByBestMatch time = " + (timeEnd - timeStart) + "ms");

        return sortResult;
    }

    /**
     * Gathers POIs and, where asked for, tours for the filter, then orders them through
     * sortAccordingToSearchFilter; the type tests read the field mSearchFilter, not the parameter.
     */
    private List<ISortableModelObject> getPlaces(SearchFilterIO searchFilter)
    {
        List<ISortableModelObject> result = new ArrayList<ISortableModelObject>();

        List<MPointOfInterest> listPOIs;
        // POIs are skipped only when the mask is exactly TOUR or exactly TRANSIT; any mixed mask
        // still queries them.
        if (mSearchFilter.searchEntityType != SearchEntityType.TOUR.getValue()
            && mSearchFilter.searchEntityType != SearchEntityType.TRANSIT.getValue())
        {
            listPOIs = MPointOfInterest.search(searchFilter);
            result.addAll(listPOIs);
        }

        // Tours join when the TOUR bit is set or the mask equals ALL, and only when no
        // neighbourhood is chosen.
        if ((mSearchFilter.searchEntityType & SearchEntityType.TOUR.getValue()) == SearchEntityType.TOUR.getValue()
            || mSearchFilter.searchEntityType == SearchEntityType.ALL.getValue())
        {
            if (mSearchFilter.mNeighbourhood == null) // not search by neighbourhood
            {
                List<MTour> listTours = MTour.search(searchFilter);
                MTour.fetchPictureOverview(listTours);
                MTour.fetchBookmarks(listTours);
                result.addAll(listTours);
            }
        }

        return sortAccordingToSearchFilter(result, searchFilter);

    }

    /**
     * BEST_FIT returns a newly built list; any other sort type sorts the given list in place and
     * may cut it to its first 100 items.
     */
    public static List<ISortableModelObject> sortAccordingToSearchFilter(List<ISortableModelObject> result, SearchFilterIO searchFilter)
    {
        if (searchFilter.sortDescriptor.type == SortType.BEST_FIT)
        {
            result = sortByBestMatch(result, searchFilter);
        }
        else
        {
            sortSortableModelObjectByRanking(result);
            if (result.size() > SEARCH_BATCH_SIZE_DEFAULT)
            {
                // subList returns a view backed by the sorted list, so 150 items become the first
                // 100 without copying.
                result = result.subList(0, SEARCH_BATCH_SIZE_DEFAULT);
            }
        }

        return result;
    }


    /**
     * Sorts in place with null ranks last and zero ranks after positive ones; ranks [0, 3, null,
     * 1] become [1, 3, 0, null].
     */
    public static void sortSortableModelObjectByRanking(List<ISortableModelObject> poiToSort)
    {
        Collections.sort(poiToSort, new Comparator<ISortableModelObject>()
        {
            @Override
            public int compare(ISortableModelObject o1, ISortableModelObject o2)
            {
                int oReturn = 1;
                Integer rank1 = o1.getRanking();
                Integer rank2 = o2.getRanking();

                if (rank1 == null && rank2 != null)
                {
                    oReturn = 1;
                }
                else if (rank2 == null && rank1 != null)
                {
                    oReturn = -1;
                }
                else if (rank2 == null && rank1 == null)
                {
                    oReturn = 0;
                }
                else if (rank1 == 0 && rank2 > 0)
                {
                    oReturn = 1;
                }
                else if (rank2 == 0 && rank1 > 0)
                {
                    oReturn = -1;
                }
                else
                {
                    // Reached when both ranks are set and neither zero-versus-positive case
                    // applies, including two zeros or negative values.
                    oReturn = CompareToBuilder.reflectionCompare(rank1, rank2);
                }

                return oReturn;
            }
        });
    }

    /**
     * Sorts in place by distance from the given point, recomputing both distances on each
     * comparison; a null distance goes last.
     */
    public static void sortSortableModelObjectByDistance(List<ISortableModelObject> listToSort, final double currentLat, final double currentLon)
    {
        Collections.sort(listToSort, new Comparator<ISortableModelObject>()
        {
            @Override
            public int compare(ISortableModelObject o1, ISortableModelObject o2)
            {
                int oReturn = 1;
                Float distance1 = DistanceHelper.getDistanceBetween(currentLat, currentLon, o1.getLatutide(), o1.getLongitude());
                Float distance2 = DistanceHelper.getDistanceBetween(currentLat, currentLon, o2.getLatutide(), o2.getLongitude());

                if (distance1 == null && distance2 != null)
                {
                    oReturn = 1;
                }
                else if (distance2 == null && distance1 != null)
                {
                    oReturn = -1;
                }
                else if (distance1 == 0 && distance2 > 0)
                {
                    oReturn = 1;
                }
                else if (distance2 == 0 && distance1 > 0)
                {
                    oReturn = -1;
                }
                else
                {
                    oReturn = CompareToBuilder.reflectionCompare(distance1, distance2);
                }

                return oReturn;
            }
        });
    }

    /**
     * Same ordering as sortSortableModelObjectByDistance, typed for POI lists; the
     * ISortableModelObject comparator fits because Collections.sort accepts a comparator of a
     * supertype.
     */
    public static void sortPOIsByDistance(List<MPointOfInterest> listToSort, final double currentLat, final double currentLon)
    {
        Collections.sort(listToSort, new Comparator<ISortableModelObject>()
        {
            @Override
            public int compare(ISortableModelObject o1, ISortableModelObject o2)
            {
                int oReturn = 1;
                Float distance1 = DistanceHelper.getDistanceBetween(currentLat, currentLon, o1.getLatutide(), o1.getLongitude());
                Float distance2 = DistanceHelper.getDistanceBetween(currentLat, currentLon, o2.getLatutide(), o2.getLongitude());

                if (distance1 == null && distance2 != null)
                {
                    oReturn = 1;
                }
                else if (distance2 == null && distance1 != null)
                {
                    oReturn = -1;
                }
                else if (distance1 == 0 && distance2 > 0)
                {
                    oReturn = 1;
                }
                else if (distance2 == 0 && distance1 > 0)
                {
                    oReturn = -1;
                }
                else
                {
                    oReturn = CompareToBuilder.reflectionCompare(distance1, distance2);
                }

                return oReturn;
            }
        });

    }

    /**
     * Runs on the calling thread and always loads saves and check-ins, whereas the async task
     * loads them only when their filter bits are set.
     */
    public void searchPlaces() throws Exception
    {
        mIsSearching = true;

        List<ISortableModelObject> searchPlaceResult = getPlaces();
        List<ISortableModelObject> savedResult = getSavedPlaces();
        List<ISortableModelObject> checkInResult = getCheckIns();

        onSearchPlacesFinished(searchPlaceResult, savedResult, checkInResult);
    }

    /**
     * Runs the transit task without a listener and blocks in get() until its background query
     * finishes.
     */
    public void searchTransit(boolean isRetreiveLines, int limit, Double[] bounds) throws Exception
    {
        List<ISortableModelObject> listTransits = new SearchTransit(null, isRetreiveLines, limit, bounds).execute().get();
        onSearchTransitFinished(listTransits);
    }

    /**
     * Like all AsyncTask starts, execute must be called on the main thread; the listener may be
     * null.
     */
    public void searchPlacesAndSavesAsync(SearchPlacesListener listener)
    {
        new SearchPlaces(listener).execute();
    }

    public void searchTransitAsync(SearchTransitListener listener, boolean isRetreiveLines, int limit, Double[] bounds)
    {
        new SearchTransit(listener, isRetreiveLines, limit, bounds).execute();
    }

    /**
     * Shares the helper's filter and results: the background step reads mSearchFilter, and the
     * post-step writes the result lists on the main thread.
     */
    private class SearchPlaces extends AsyncTask<Void, Void, List<ISortableModelObject>>
    {
        private List<ISortableModelObject> mSaves;
        private List<ISortableModelObject> mCheckIns;
        private SearchPlacesListener mListener;

        public SearchPlaces(SearchPlacesListener listener)
        {
            super();
            mListener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (mListener != null)
            {
                mListener.onPreExcecutePlaces();
            }
            mIsSearching = true;
            // Every async place search restarts at the first page, whatever offset the filter
            // held.
            mSearchFilter.limitStart = 0;
            mSaves = new ArrayList<ISortableModelObject>();
            mCheckIns = new ArrayList<ISortableModelObject>();
        }

        /**
         * Saves and check-ins stay as the empty lists from onPreExecute unless their bits are set,
         * so onSearchPlacesFinished never receives null for them.
         */
        @Override
        protected List<ISortableModelObject> doInBackground(Void... params)
        {
            // saves requested
            if ((mSearchFilter.searchEntityType & SearchEntityType.SAVED.getValue()) == SearchEntityType.SAVED.getValue())
            {
                mSaves = getSavedPlaces();
            }
            // check-ins requested
            if ((mSearchFilter.searchEntityType & 0x10000L) == 65536L)
            {
                mCheckIns = getCheckIns();
            }
            return getPlaces();
        }

        @Override
        protected void onPostExecute(List<ISortableModelObject> result)
        {
            super.onPostExecute(result);
            onSearchPlacesFinished(result, mSaves, mCheckIns);
            if (mListener != null)
            {
                // The listener is given the helper's own lists, not the task's local ones, so they
                // already hold the de-duplicated results.
                mListener.onPostExcecutePlaces(mPlaceResult, mSavedResult, mCheckInResult);
            }
        }
    }

    /**
     * Queries transit stops with the given line flag, limit and bounds, then hands the list to
     * onSearchTransitFinished and the listener.
     */
    private class SearchTransit extends AsyncTask<Void, Void, List<ISortableModelObject>>
    {
        private boolean mIsRetreiveLines;
        private int mLimit;
        private Double[] mBounds;
        private SearchTransitListener mListener;

        public SearchTransit(SearchTransitListener listener, boolean isRetreiveLines, int limit, Double[] bounds)
        {
            super();

            mIsRetreiveLines = isRetreiveLines;
            mLimit = limit;
            mBounds = bounds;
            mListener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (mListener != null)
            {
                mListener.onPreExcecuteTransit();
            }
        }

        @Override
        protected List<ISortableModelObject> doInBackground(Void... params)
        {
            List<ISortableModelObject> result = MTransitStop.search(mSearchFilter, mIsRetreiveLines, mLimit, mBounds);

            // A latitude or longitude of exactly 0 counts as unset, so the list then keeps the
            // order MTransitStop.search returned.
            if (CityLocationHelper.isUserLocationInCity() && mSearchFilter.lat != 0 && mSearchFilter.lon != 0)
            {
                sortSortableModelObjectByDistance(result, mSearchFilter.lat, mSearchFilter.lon);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<ISortableModelObject> result)
        {
            super.onPostExecute(result);
            onSearchTransitFinished(result);
            if (mListener != null)
            {
                mListener.onPostExcecuteTransit(mTransitResult);
            }
        }
    }

    /**
     * Locks on the helper while clearing places, saves and transit; check-ins are left as they
     * are.
     */
    public void clearSearchList()
    {
        synchronized (SearchContextHelper.this)
        {
            mPlaceResult.clear();
            mSavedResult.clear();
            mTransitResult.clear();
        }
    }

    public void refreshViewData(boolean dataNeedToBeRefreshed)
    {
        this.mMapViewNeedToBeRefreshed = dataNeedToBeRefreshed;
    }

    public void doNewSearch(boolean doNewSearch)
    {
        this.mNeedNewSearch = doNewSearch;
    }

    /**
     * Copies the three lists into the shared fields and then de-duplicates against the place list;
     * the lists passed in are not changed.
     */
    private void onSearchPlacesFinished(List<ISortableModelObject> results, List<ISortableModelObject> savedResult, List<ISortableModelObject> checkInResult)
    {
        mPlaceResult.clear();
        mPlaceResult.addAll(results);

        mSavedResult.clear();
        mSavedResult.addAll(savedResult);

        mCheckInResult.clear();
        mCheckInResult.addAll(checkInResult);

        // De-duplication runs only when there is at least one save or check-in.
        if (savedResult.size() > 0 || checkInResult.size() > 0)
        {
            // remove saves and check-ins that are already in the place result
            removeDuplicatesFromSavedAndCheckInPlaceList(mPlaceResult);
        }
        // Marks the search as done, so callers relying on mNeedNewSearch will not start another
        // one until it is set again.
        this.mIsSearching = false;
        this.mNeedNewSearch = false;
    }

    private void onSearchTransitFinished(List<ISortableModelObject> results)
    {
        mTransitResult.clear();
        mTransitResult.addAll(results);
    }

    /**
     * Relies on every place result having a marker, which setMarkerForSearchResult attaches during
     * getPlaces.
     */
    public void unfocusMarkers()
    {
        synchronized (SearchContextHelper.this)
        {
            for (ISortableModelObject model : mPlaceResult)
            {
                model.getMapMarker().setFocused(false);
            }
        }
    }

    /**
     * With no POI type selected the result is empty, so tours are not searched either.
     */
    private List<ISortableModelObject> getPlaces()
    {
        List<ISortableModelObject> result;
        if (mSearchFilter.getPOISelectedCount() > 0)
        {
            result = getPlaces(mSearchFilter);
        }
        else
        {
            result = new ArrayList<ISortableModelObject>();
        }

        // Markers are numbered after sorting, so each marker index matches the item's position in
        // the returned list.
        setMarkerForSearchResult(result);
        return result;
    }

    /**
     * A bounding box is used only when the minimum latitude and longitude are set; the array order
     * is max lat, max lon, min lat, min lon.
     */
    private List<ISortableModelObject> getSavedPlaces()
    {
        List<ISortableModelObject> saves;
        if (mSearchFilter.isSetMinLat() && mSearchFilter.isSetMinLon())
        {
            Double[] bounds = new Double[] {
                mSearchFilter.getMaxLat(), mSearchFilter.getMaxLon(), mSearchFilter.getMinLat(), mSearchFilter.getMinLon()
            };
            saves = MBookmark.getBookmarkList(bounds);
        }
        else
        {
            saves = MBookmark.getBookmarkList();
        }

        return saves;
    }

    private List<ISortableModelObject> getCheckIns()
    {
        List<ISortableModelObject> checkIns;

        // Same bounds rule as getSavedPlaces; without a box the check-in query is given null.
        if (mSearchFilter.isSetMinLat() && mSearchFilter.isSetMinLon())
        {
            Double[] bounds = new Double[] {
                mSearchFilter.getMaxLat(), mSearchFilter.getMaxLon(), mSearchFilter.getMinLat(), mSearchFilter.getMinLon()
            };
            checkIns = MCheckIn.getListCheckIns(bounds);
        }
        else
        {
            checkIns = MCheckIn.getListCheckIns(null);
        }
        return checkIns;
    }

    /**
     * Works on the shared saved and check-in lists, matching items by entity type plus primary
     * key, so two models of different classes can match.
     */
    private void removeDuplicatesFromSavedAndCheckInPlaceList(List<ISortableModelObject> searchResult)
    {
        // remove saves found in the current result, then check-ins found in the
        // current result or in the remaining saves
        List<ISortableModelObject> tempList = new ArrayList<ISortableModelObject>();
        Map<String, ISortableModelObject> tempMap = new HashMap<String, ISortableModelObject>();

        for (ISortableModelObject i : mSavedResult)
        {
            // The key joins entity type and integer primary key, so type 3 with key 42 gives
            // "3_42"; equal keys in one list keep only the later item in the map.
            String key = i.getSearchEntityType() + "_" + i.getPrimaryKeyValue().intValue();
            tempMap.put(key, i);
        }

        for (ISortableModelObject i : searchResult)
        {
            String key = i.getSearchEntityType() + "_" + i.getPrimaryKeyValue().intValue();
            if (tempMap.containsKey(key))
            {
                tempList.add(tempMap.get(key));
            }
        }
        // this removes the intersection of the two lists from the saves
        mSavedResult.removeAll(tempList);
        // The map and list are reused, so both are emptied before the check-in pass.
        tempList.clear();
        tempMap.clear();

        for (ISortableModelObject i : mCheckInResult)
        {
            String key = i.getSearchEntityType() + "_" + i.getPrimaryKeyValue().intValue();
            tempMap.put(key, i);
        }
        for (ISortableModelObject i : searchResult)
        {
            String key = i.getSearchEntityType() + "_" + i.getPrimaryKeyValue().intValue();
            if (tempMap.containsKey(key))
            {
                tempList.add(tempMap.get(key));
            }
        }
        // Check-ins that match a save still left after the first pass are removed too, so each
        // place appears in only one list.
        for (ISortableModelObject i : mSavedResult)
        {
            String key = i.getSearchEntityType() + "_" + i.getPrimaryKeyValue().intValue();
            if (tempMap.containsKey(key))
            {
                tempList.add(tempMap.get(key));
            }
        }

        // removeAll drops every element equal to the collected items, which are the check-in
        // objects taken from the map.
        mCheckInResult.removeAll(tempList);
        tempList.clear();
        tempMap.clear();
    }

    /**
     * Gives each item a new marker carrying its zero-based position, replacing any marker from an
     * earlier search.
     */
    private void setMarkerForSearchResult(List<ISortableModelObject> searchResult)
    {
        int i = 0;
        for (ISortableModelObject poi : searchResult)
        {
            CGMapMarker marker = new CGMapMarker(poi, i);
            poi.setMapMarker(marker);
            i++;
        }
    }
}
