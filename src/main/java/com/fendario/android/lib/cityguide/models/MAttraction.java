/*
 * Builds an attraction point of interest from a server location record and persists its type
 * links. The constructor turns each attraction type name into an MAttractionType and saves those
 * types along with their link rows. It then folds each type's category into the
 * pointOfInterestType bit mask. If the location has bookable experiences, it adds the bookable
 * flag and creates one bookable experience per entry using the final mask. The order matters
 * because setPointOfInterestType reads attractionTypeCategoryId, which saveAttractionTypes fills
 * in.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.TAAttractionCategory;
import com.fendario.android.lib.common.services.thrift.gen.TABookableExperience;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "PointOfInterests")
public class MAttraction extends MPointOfInterest {

    public MAttraction() {
        super();
        // init gives mAttractionTypes a fresh empty list, and both constructors call it after
        // super so the list exists before types are added.
        init();
    }

    public MAttraction(TALocation location, String bookableUrlSuffixIfAny, List<TAAttractionCategory> allAttractionCategoriesForGranularity) {
        super(location);
        init();

        List<String> attractionTypeNames = location.getAttractionTypes();

        if (attractionTypeNames != null) {
            for (String attractionTypeName : attractionTypeNames) {
                mAttractionTypes.add(new MAttractionType(attractionTypeName));
            }
        }

        saveAttractionTypes(allAttractionCategoriesForGranularity);
        setPointOfInterestType();

        List<TABookableExperience> bookableExperiences = location.getBookableExperiences();
        if (bookableExperiences != null && bookableExperiences.size() > 0) {
            // The bookable flag is OR-ed in before the loop, so every MBookableExperience receives
            // a mask that already includes it.
            pointOfInterestType = pointOfInterestType | SearchEntityType.BOOKABLE_ATTRACTION.getValue();
            for (TABookableExperience bookableExperience : bookableExperiences) {
                mBookableExperiences.add(new MBookableExperience(bookableExperience, pointOfInterestType, bookableUrlSuffixIfAny));
            }
        }
    }

    private void init() {
        mAttractionTypes = new ArrayList<MAttractionType>();
    }

    /**
     * For each type, saveIfNotExist first fills in its ids, and then a link row pairing
     * attractionTypeId with this attraction's pointOfInterestServerId is saved unless that pair
     * already exists. A type whose ids could not be resolved keeps attractionTypeId 0, and its
     * link is made with that value.
     */
    public void saveAttractionTypes(List<TAAttractionCategory> allAttractionCategoriesForGranularity) {
        for (MAttractionType attractionType : mAttractionTypes) {
            attractionType.saveIfNotExist(allAttractionCategoriesForGranularity);
            MAttractionAttractionType attractionAttractionType = new MAttractionAttractionType();
            attractionAttractionType.attractionTypeId = attractionType.attractionTypeId;
            attractionAttractionType.pointOfInterestServerId = pointOfInterestServerId;
            attractionAttractionType.saveAttractionAttractionTypeIfNotExist();
        }

    }

    @Override
    protected MAttraction getInstance() {
        return this;
    }

    /**
     * Flags accumulate with bitwise OR and are not cleared here, so an attraction with both a
     * nightlife type and a shopping type carries both flags. Category ids 20, 25 and 26 map to
     * nightlife, tours and shopping. Any other id, including a null category, maps to the generic
     * attraction flag.
     */
    public void setPointOfInterestType() {
        for (MAttractionType attractionType : mAttractionTypes) {
            Integer categoryId = attractionType.attractionTypeCategoryId;
            try {
                if (categoryId != null && categoryId == MAttractionTypeCategory.NIGHTLIFE_CATEGORY_ID) {
                    pointOfInterestType = pointOfInterestType | SearchEntityType.NIGHTLIFE.getValue();
                } else if (categoryId != null && categoryId == MAttractionTypeCategory.TOURS_CATEGORY_ID) {
                    pointOfInterestType = pointOfInterestType | SearchEntityType.TOUR_ATTRACTION.getValue();
                } else if (categoryId != null && categoryId == MAttractionTypeCategory.SHOPPING_CATEGORY_ID) {
                    pointOfInterestType = pointOfInterestType | SearchEntityType.SHOPPING.getValue();
                } else {
                    if (categoryId == null) {
                        System.out.println("Attraction without category = " + name + " " + pointOfInterestServerId);
                    }
                    pointOfInterestType = pointOfInterestType | SearchEntityType.ATTRACTION.getValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
