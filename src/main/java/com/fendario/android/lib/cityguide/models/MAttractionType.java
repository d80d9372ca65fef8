/*
 * Maps attraction types, each with a server-assigned id rather than a generated one and an
 * optional category id, and provides queries over them. saveIfNotExist resolves a type by name. An
 * existing row supplies both ids, while a new name is matched against the server category list to
 * find its category and its own id before it is saved. The static queries return the types for one
 * category, the types in every category other than nightlife, shopping and tours, and name or id
 * projections of a list.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.TAAttractionCategory;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "AttractionTypes")
public class MAttractionType extends Model<MAttractionType, Integer> {
    @DatabaseField(id = true)
    public int attractionTypeId;
    @DatabaseField
    public Integer attractionTypeCategoryId;
    
    @DatabaseField
    public String name;
    
    public MAttractionTypeCategory mAttractionTypeCategory;

    public MAttractionType() {
    }

    public MAttractionType(String attractionType) {
        name = attractionType;
    }

    public static MAttractionType getById(int id) {
        return getById(MAttractionType.class, id);
    }

    public void saveIfNotExist(List<TAAttractionCategory> allTAttractionCategoriesForGranularity) {
        // we want to make sure we check the the category is in the db and save it to or refer to an id that is in the categories table
        try {
            // Null or empty names are skipped entirely, leaving both ids at their current values.
            if (name != null && name.length() != 0) {
                QueryBuilder<MAttractionType, Integer> qb = this.queryBuilder();
                // The name is bound through a SelectArg as a query parameter rather than written
                // into the SQL text, so names that contain quotes do not break the query.
                SelectArg nameArg = new SelectArg();
                nameArg.setValue(name);
                qb.where().eq("name", nameArg);

                MAttractionType existingAttractionType = this.fetchFirst(qb.prepare());
                if (existingAttractionType == null) {
                    // add it and the categoryid
                    mAttractionTypeCategory = new MAttractionTypeCategory(this, allTAttractionCategoriesForGranularity);
                    mAttractionTypeCategory.saveIfNotExist();
                    // A category id of 0 means neither the server list nor the database produced a
                    // category, so the type is not saved and keeps attractionTypeId 0.
                    if (mAttractionTypeCategory.attractionTypeCategoryId > 0) {
                        attractionTypeCategoryId = mAttractionTypeCategory.attractionTypeCategoryId;
                        // The type's own id is the objId of the server entry whose attraction type
                        // name matches case-insensitively.
                        attractionTypeId = MAttractionTypeCategory.getAttractionCategoryIdFromAllCategories(this, allTAttractionCategoriesForGranularity);
                        this.save();
                    }
                } else {
                    attractionTypeId = existingAttractionType.attractionTypeId;
                    attractionTypeCategoryId = existingAttractionType.attractionTypeCategoryId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null category yields an empty list; otherwise the call delegates to the id overload.
     */
    public static List<MAttractionType> getAttractionTypesForAttractionTypeCategory(MAttractionTypeCategory mAttractionTypeCategory) {
        List<MAttractionType> mAttractionTypes = new ArrayList<MAttractionType>();
        if (mAttractionTypeCategory != null) {
            mAttractionTypes = MAttractionType.getAttractionTypesForAttractionTypeCategory(mAttractionTypeCategory.attractionTypeCategoryId);
        }
        return mAttractionTypes;

    }

    /**
     * A category id of 0 short-circuits to an empty list without querying, and query errors also
     * produce an empty list.
     */
    public static List<MAttractionType> getAttractionTypesForAttractionTypeCategory(int attractionTypeCategoryId) {
        List<MAttractionType> allObj;
        if (attractionTypeCategoryId == 0) {
            allObj = new ArrayList<MAttractionType>();
        } else {
            try {
                MAttractionType obj = new MAttractionType();
                QueryBuilder<MAttractionType, Integer> qb = obj.queryBuilder();
                qb.where().eq("attractionTypeCategoryId", attractionTypeCategoryId);
                allObj = obj.fetchAll(qb.prepare());
            } catch (Exception e) {
                allObj = new ArrayList<MAttractionType>();
                e.printStackTrace();
            }
        }
        return allObj;
    }

    /**
     * Categories are excluded by exact name comparison with equals, not by the fixed ids used
     * elsewhere, so a category stored with different capitalisation is still included. On any
     * failure the method returns an empty list, because the result is only assigned by the final
     * fetch.
     */
    public static List<MAttractionType> getAttractions() {
        List<MAttractionType> allObj = new ArrayList<MAttractionType>();
        List<Integer> attractionCategoryIds = new ArrayList<Integer>();
        try {
            List<MAttractionTypeCategory> allCategories = new MAttractionTypeCategory().fetchAll();
            for (MAttractionTypeCategory category : allCategories) {
                // A category is an attraction category if it is not a nightlife or shopping or tours category.
                if (!MAttractionTypeCategory.NIGHTLIFE.equals(category.name) && !MAttractionTypeCategory.SHOPPING.equals(category.name)
                        && !MAttractionTypeCategory.TOURS.equals(category.name)) {
                    attractionCategoryIds.add(category.attractionTypeCategoryId);
                }
            }

            MAttractionType obj = new MAttractionType();
            QueryBuilder<MAttractionType, Integer> qb = obj.queryBuilder();
            qb.where().in("attractionTypeCategoryId", attractionCategoryIds);
            qb.orderBy("name", true);
            allObj = obj.fetchAll(qb.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allObj;
    }
    
    public static List<String> getAttractionTypeNames(List<MAttractionType> mAttractionTypes) {
        List<String> attractionTypeNames = new ArrayList<String>();
        for (MAttractionType attractionType : mAttractionTypes) {
            attractionTypeNames.add(attractionType.name);
        }
        return attractionTypeNames;
    }
   
    public static List<Integer> getAttractionTypeIds(List<MAttractionType> mAttractionTypes) {
        List<Integer> attractionTypeIds = new ArrayList<Integer>();
        for (MAttractionType attractionType : mAttractionTypes) {
            attractionTypeIds.add(attractionType.attractionTypeId);
        }
        return attractionTypeIds;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return attractionTypeId;
    }

    @Override
    protected Class<MAttractionType> getModelClass() {
        return MAttractionType.class;
    }
    
    @Override
    protected MAttractionType getInstance() {
        return this;
    }
    
}
