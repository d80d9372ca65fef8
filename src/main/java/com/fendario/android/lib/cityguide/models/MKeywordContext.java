/*
 * Builds a local search index in the KeywordContexts table. Each row holds searchable text, a bit
 * set of entity types, the id of the entity it points to, and a level. Constructors derive rows
 * from points of interest, attractions, cuisines, amenities, attraction types, tours, transit
 * stops, neighbourhoods or raw values. save reuses the stored row for the same type and id, and
 * search requires every query word to match with LIKE, returning higher levels first.
 */
package com.fendario.android.lib.cityguide.models;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SearchFilter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@DatabaseTable(tableName = "KeywordContexts")
public class MKeywordContext extends Model<MKeywordContext, Integer> {

    @DatabaseField(generatedId = true)
    public int keywordContextId;

    @DatabaseField
    public String fulltext;

    /**
     * Types are combined with bitwise OR, so one row can be found under several types, such as a
     * cuisine that also carries the restaurant bit.
     */
    @DatabaseField
    public Integer entityType;

    @DatabaseField
    public Integer entityTypeId;

    /**
     * Set to 0 for point-of-interest and attraction names, and to 1 for cuisines, amenities,
     * attraction types, tours, transit stops and neighbourhoods.
     */
    @DatabaseField
    public Integer level;

    public MKeywordContext() {
        super();
    }

    public MKeywordContext(final MPointOfInterest poi) {
        super();
        // A null or empty name sets nothing, leaving every field null. entityType also stays null
        // when the point of interest has no type.
        if (poi.name != null && poi.name.length() != 0 ) {
            this.fulltext = poi.name;
            this.entityTypeId = poi.pointOfInterestServerId;
            this.level = 0;
            if (poi.pointOfInterestType != null) {
                this.entityType = poi.pointOfInterestType;
            }
        }
    }

    public MKeywordContext(final MCuisine cuisine) {
        super();

        this.fulltext = cuisine.name;
        this.entityType = SearchEntityType.CUISINE.getValue();
        // cuisines are also matched as restaurants
        this.entityType |= SearchEntityType.RESTAURANT.getValue();
        this.entityTypeId = cuisine.cuisineId;
        this.level = 1;
    }

    public MKeywordContext(final MAmenity amenity) {
        super();

        this.fulltext = amenity.name;
        this.entityType = SearchEntityType.AMENITY.getValue(); // hack for amenities
        this.entityType |= SearchEntityType.HOTEL.getValue(); // hack for hotels
        this.entityTypeId = amenity.amenityId;
        this.level = 1;
    }

    public MKeywordContext(final MAttractionType attractionType) {
        super();
        this.fulltext = attractionType.name;
        final Integer categoryId = attractionType.attractionTypeCategoryId;
        // Every attraction type gets the ATTRACTION_TYPE bit. At most one of the category checks
        // below adds a second bit, and a null category id adds none.
        this.entityType = SearchEntityType.ATTRACTION_TYPE.getValue(); // hack for categories

        // special cases
        // Nightlife -> Nightlife and Attraction Type
        if (categoryId != null && categoryId == MAttractionTypeCategory.NIGHTLIFE_CATEGORY_ID) {
            this.entityType |= SearchEntityType.NIGHTLIFE.getValue();
        // Tour -> Tours and Attraction Type
        } else if (categoryId != null && categoryId == MAttractionTypeCategory.TOURS_CATEGORY_ID) {
            this.entityType |= SearchEntityType.TOUR_ATTRACTION.getValue();
        // Shopping -> Shopping and Attraction Type
        } else if (categoryId != null && categoryId == MAttractionTypeCategory.SHOPPING_CATEGORY_ID) {
            this.entityType |= SearchEntityType.SHOPPING.getValue();
        }

        this.entityTypeId = attractionType.attractionTypeId;
        this.level = 1;
    }

    public MKeywordContext(final MAttraction attraction) {
        super();
        if (attraction.name != null && attraction.name.length() != 0) {
            this.fulltext = attraction.name;
            this.entityTypeId = attraction.pointOfInterestServerId;
            this.level = 0;
            if (attraction.pointOfInterestType != null) {
                this.entityType = attraction.pointOfInterestType;
            }
        }
    }

    public MKeywordContext(final MTour tour) {
        super();
        // Tours, transit stops and neighbourhoods follow the same rule as points of interest: a
        // null or empty title or name leaves the row entirely unset.
        if (tour.title != null && tour.title.length() != 0) {
            this.fulltext = tour.title;
            this.level = 1;
            this.entityType = SearchEntityType.TOUR.getValue(); // hack for tours
            this.entityTypeId = tour.tourId;
        }
    }

    public MKeywordContext(final MTransitStop transitStop) {
        super();
        if (transitStop.name != null && transitStop.name.length() != 0) {
            this.fulltext = transitStop.name;
            this.level = 1;
            this.entityType = SearchEntityType.TRANSIT.getValue(); // hack for transit
            this.entityTypeId = transitStop.stopId;
        }
    }

    public MKeywordContext(final MNeighbourhood neighbourhood) {
        super();
        if (neighbourhood.name != null && neighbourhood.name.length() != 0) {
            this.fulltext = neighbourhood.name;
            this.level = 1;
            this.entityType = SearchEntityType.NEIGHBORHOOD.getValue(); // hack for neighborhood
            this.entityTypeId = neighbourhood.neighbourhoodId;
        }
    }

    /**
     * Sets the four fields directly without checks, so the caller chooses the type bits and the
     * level.
     */
    public MKeywordContext(final String aFulltext, final int aEntityType, final int aEntityTypeId, final int aLevel) {
        this.fulltext = aFulltext;
        this.entityTypeId = aEntityTypeId;
        this.entityType = aEntityType;
        this.level = aLevel;
    }

    @Override
    public int save() {
        // reuse the id of an existing entry with the same entity type and id

        try
        {
            // Matching uses entityType plus entityTypeId, not the text. The found row's id is
            // copied so that super.save works with that id rather than this object's current one.
            final QueryBuilder<MKeywordContext, Integer> queryBuilder = queryBuilder();
            final Where<MKeywordContext, Integer> where = queryBuilder.where();
            where.and(where.eq("entityType", entityType ),
                    where.eq("entityTypeId", entityTypeId ));
            final MKeywordContext keywordContext = fetchFirst(queryBuilder.prepare());
            if (keywordContext != null) {
                this.keywordContextId = keywordContext.keywordContextId;
            }
        } catch(SQLException e) {
            // A failed lookup is printed, and the save still goes ahead with whatever id this
            // object already had.
            e.printStackTrace();
        }

        return super.save();
    }

    /**
     * Get the keyword context for the given type and id
     * @param entityType type of entity being searched
     * @param entityTypeId id for that entity type
     * @return keywordcontext if found, null if nothing found
     */
    public static MKeywordContext getRecentsByEntityId(int entityType, int entityTypeId) {
        final MKeywordContext mkc = new MKeywordContext();
        // Stays null both when no row matches and when the query throws.
        MKeywordContext keywordContext = null;
        try {
            final QueryBuilder<MKeywordContext, Integer> queryBuilder = mkc.queryBuilder();
            final Where<MKeywordContext, Integer> where = queryBuilder.where();
            where.and(where.eq("entityType", entityType ),
                    where.eq("entityTypeId", entityTypeId ));
            keywordContext = mkc.fetchFirst(queryBuilder.prepare());
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return keywordContext;
    }

    /**
     * Saves the keyword context only if it does not
     * already exist on the device.
     */
    public boolean saveIfNotExists() {
        boolean inserted = false;
        try {
            final QueryBuilder<MKeywordContext, Integer> queryBuilder = queryBuilder();
            final Where<MKeywordContext, Integer> where = queryBuilder.where();
            where.and(where.eq("entityType", entityType ),
                    where.eq("entityTypeId", entityTypeId ));
            // save() repeats this same lookup internally. The result is true only after a save
            // made because no match existed, and an SQLException yields false.
            final MKeywordContext keywordContext = fetchFirst(queryBuilder.prepare());
            if (keywordContext == null) {
                this.save();
                inserted = true;
            }
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return inserted;
    }


    public static List<MKeywordContext> search(final SearchFilter searchFilter) {
        List<MKeywordContext> results = new ArrayList<MKeywordContext>();
        // Timing and the log line happen only for non-null text. Null text returns the empty list
        // at once, and any exception during the search also leaves the list empty.
        long time = Calendar.getInstance().getTimeInMillis();

        if (searchFilter.text != null) {
            try {
                results = fulltextSearch(searchFilter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            long timeSpent = Calendar.getInstance().getTimeInMillis() - time;
            Log.i( "search", "List<MKeywordContext> search time = " + timeSpent + "ms" );
        }

        return results;
    }

    private static List<MKeywordContext> fulltextSearch( final SearchFilter searchFilter ) throws SQLException {
        if (searchFilter == null || searchFilter.text == null || searchFilter.text.length() == 0) {
            return new ArrayList<MKeywordContext>();
        }

        final MKeywordContext mkc = new MKeywordContext();
        final QueryBuilder<MKeywordContext, Integer> queryBuilder = mkc.queryBuilder();
        final Where<MKeywordContext, Integer> where = queryBuilder.where();
        SelectArg selectArg;
        // Splitting uses single spaces. "old town" becomes two words, and the filter becomes
        // fulltext LIKE '%old%' AND fulltext LIKE '%town%', matching both words in any order. Two
        // spaces in a row give an empty word, whose '%%' pattern matches any non-null text.
        final String[] words = searchFilter.text.trim().split(" ");

        if (words != null && words.length > 1) {
            for (int i = 0; i < words.length; ++i) {
                // Each word gets its own SelectArg, so its value is bound as a query argument
                // rather than pasted into the SQL string.
                selectArg = new SelectArg();
                selectArg.setValue("%" + words[i] + "%");
                where.like( "fulltext", selectArg );
                // The and() call joins the previous and next like clauses, so it is skipped after
                // the last word.
                if (i != words.length - 1) {
                    where.and();
                }
            }
        } else {
            // A single word after trimming becomes one LIKE pattern.
            selectArg = new SelectArg();
            selectArg.setValue("%" + searchFilter.text.trim() + "%");
            where.like( "fulltext", selectArg );
        }

        // The filter's limit caps the number of results. Rows are then ordered by level
        // descending, so level 1 entries come before level 0 names.
        queryBuilder.limit( Long.valueOf(searchFilter.getLimit()) );
        queryBuilder.orderBy("level", false);

        final PreparedQuery<MKeywordContext> preparedQuery = queryBuilder.prepare();
        System.out.println(preparedQuery.getStatement());
        return mkc.query(preparedQuery);
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return keywordContextId;
    }

    @Override
    protected Class<MKeywordContext> getModelClass() {
        return MKeywordContext.class;
    }

    @Override
    protected MKeywordContext getInstance() {
        return this;
    }
}
