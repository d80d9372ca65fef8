/*
 * Maps attraction categories keyed by the server category id, and uses their names both for
 * deduplication and for filtering. The category for a new attraction type is found by scanning the
 * server's category list for a type whose name matches case-insensitively. That category is then
 * saved, unless a row with the same name already exists, in which case its id is adopted. Fixed
 * ids and names identify the nightlife, tours and shopping categories, which other code treats
 * apart from general attractions. Static helpers look categories up by id or name, list all
 * categories minus excluded names, and project names or ids.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.TAAttractionCategory;
import com.fendario.android.lib.common.services.thrift.gen.TAAttractionType;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "AttractionTypeCategories")
public class MAttractionTypeCategory extends Model<MAttractionTypeCategory, Integer> {
    @DatabaseField(id = true)
    public int attractionTypeCategoryId;
    
    @DatabaseField
    public String name;
    
    /**
     * MAttraction compares these ids against stored category ids, while
     * MAttractionType.getAttractions compares the names against stored category names.
     */
    public static final int NIGHTLIFE_CATEGORY_ID = 20;
    public static final String NIGHTLIFE = "Nightlife";
    public static final int TOURS_CATEGORY_ID = 25;
    public static final String TOURS = "Tours";
    public static final int SHOPPING_CATEGORY_ID = 26;
    public static final String SHOPPING = "Shopping";

    public MAttractionTypeCategory() {
    }
    
    /**
     * The break leaves only the inner loop, so scanning continues through later categories and the
     * last match wins. If nothing matches, name stays null and the id stays 0, and saveIfNotExist
     * then does nothing.
     */
    public MAttractionTypeCategory(MAttractionType attractionType, List<TAAttractionCategory> allTAttractionCategoriesForGranularity) {
        // find the category id and name for the corresponding attraction type
        for (TAAttractionCategory attractionCategory : allTAttractionCategoriesForGranularity) {
            for (TAAttractionType chainedTAttractionType : attractionCategory.types) {
                if (chainedTAttractionType.attractionType.equalsIgnoreCase(attractionType.name)) {
                    name = attractionCategory.category;
                    attractionTypeCategoryId = attractionCategory.catId;
                    break;
                }
            }
        }
    }

    /**
     * A null name skips everything, and the lookup matches the name exactly. Errors are printed
     * and swallowed, leaving the id the constructor found.
     */
    public void saveIfNotExist() {
        try {
            if (name != null) {
                QueryBuilder<MAttractionTypeCategory, Integer> qb = this.queryBuilder();
                SelectArg nameArg = new SelectArg();
                nameArg.setValue(name);
                qb.where().eq("name", nameArg);

                MAttractionTypeCategory existingAttractionTypeCategory = this.fetchFirst(qb.prepare());
                if (existingAttractionTypeCategory == null) {
                    this.save();
                } else {
                    attractionTypeCategoryId = existingAttractionTypeCategory.attractionTypeCategoryId;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MAttractionTypeCategory getById(int id) {
        return getById(MAttractionTypeCategory.class, id);
    }

    /**
     * Names are excluded case-insensitively, and the result keeps the name order from the query.
     * If an error occurs, whatever was collected before it is returned, which may be empty.
     */
    public static List<MAttractionTypeCategory> getAllAttractionCategoriesExcept(List<String> categoryNamesToExclude) {
        List<MAttractionTypeCategory> mAttractionTypeCategories = new ArrayList<MAttractionTypeCategory>();
        try {
            MAttractionTypeCategory obj = new MAttractionTypeCategory();
            QueryBuilder<MAttractionTypeCategory, Integer> qb = obj.queryBuilder();

            qb.orderBy("name", true);
            List<MAttractionTypeCategory> allObj = obj.fetchAll(qb.prepare());
            for (MAttractionTypeCategory mAttractionTypeCategory : allObj) {
                boolean matchingCategory = false;
                for (String categoryName : categoryNamesToExclude) {
                    if (mAttractionTypeCategory.name.equalsIgnoreCase(categoryName)) {
                        matchingCategory = true;
                    }
                }
                if (!matchingCategory) {
                    mAttractionTypeCategories.add(mAttractionTypeCategory);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mAttractionTypeCategories;
    }

    
    /**
     * Returns the objId of the first server attraction type whose name matches case-insensitively,
     * scanning categories in list order, and returns 0 when nothing matches. The constructor's
     * scan keeps the last match instead.
     */
    public static int getAttractionCategoryIdFromAllCategories(MAttractionType attractionType, List<TAAttractionCategory> allTAttractionCategoriesForGranularity) {
        for (TAAttractionCategory attractionCategory : allTAttractionCategoriesForGranularity) {
            for (TAAttractionType chainedTAttractionType : attractionCategory.types) {
                if (chainedTAttractionType.attractionType.equalsIgnoreCase(attractionType.name)) {
                    return chainedTAttractionType.objId;
                }
            }
        }
        return 0;
    }
    
    /**
     * The query uses LIKE with a bound argument, so SQL wildcards such as % in categoryName act as
     * patterns. It returns null for a null name, for no match and on error.
     */
    public static MAttractionTypeCategory getAttractionTypeCategoryByName(String categoryName) {
        MAttractionTypeCategory mAttractionTypeCategory = null;
        if (categoryName == null) {
            return mAttractionTypeCategory;
        }
        try {
            MAttractionTypeCategory obj = new MAttractionTypeCategory();
            QueryBuilder<MAttractionTypeCategory, Integer> qb = obj.queryBuilder();
            SelectArg nameArg = new SelectArg();
            nameArg.setValue(categoryName);
            qb.where().like("name", nameArg);
            mAttractionTypeCategory = obj.fetchFirst(qb.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mAttractionTypeCategory;
    }

    /**
     * Output order follows input order, so the name list and the id list line up index by index.
     */
    public static List<String> getAttractionTypeCategoryNames(List<MAttractionTypeCategory> mAttractionTypeCategories) {
        List<String> attractionTypeCategoryNames = new ArrayList<String>();
        for (MAttractionTypeCategory attractionType : mAttractionTypeCategories) {
            attractionTypeCategoryNames.add(attractionType.name);
        }
        return attractionTypeCategoryNames;
    }
    
    public static List<Integer> getAttractionTypeCategoryIds(List<MAttractionTypeCategory> mAttractionTypeCategories) {
        List<Integer> attractionTypeCategoryIds = new ArrayList<Integer>();
        for (MAttractionTypeCategory attractionType : mAttractionTypeCategories) {
            attractionTypeCategoryIds.add(attractionType.attractionTypeCategoryId);
        }
        return attractionTypeCategoryIds;
    }
   
    @Override
    public Integer getPrimaryKeyValue() {
        return attractionTypeCategoryId;
    }

    @Override
    protected Class<MAttractionTypeCategory> getModelClass() {
        return MAttractionTypeCategory.class;
    }

    @Override
    protected MAttractionTypeCategory getInstance() {
        return this;
    }

}
