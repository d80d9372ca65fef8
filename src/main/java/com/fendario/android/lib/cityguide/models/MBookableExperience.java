/*
 * Turns a server-side bookable experience into a local row of the BookableExperiences table and
 * keeps at most one stored row per name when saving through saveIfNotExist. The converting
 * constructor copies the server id, name, entity type and partner, and builds the URL.
 * saveIfNotExist then looks for a stored row with the same name and either saves this object or
 * takes over that row's locally generated id.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.CommercePartner;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.TABookableExperience;

@DatabaseTable(tableName = "BookableExperiences")
public class MBookableExperience extends Model<MBookableExperience,Integer> {

    /**
     * Local key generated by the database; bookableServerId holds the server's id and the two are
     * unrelated.
     */
    @DatabaseField(generatedId = true)
    public int bookableId;

    @DatabaseField
    public int bookableServerId;

    @DatabaseField
    public String name;

    @DatabaseField
    public String url;

    @DatabaseField
    public int bookableEntityType;

    @DatabaseField
    public Integer partnerId;

    public MBookableExperience() {}

    /**
     * Requires a non-null partnerId on the source, because it is read both in the URL check and
     * below. The urlSuffix is appended exactly as given, with no separator added.
     */
    public MBookableExperience(TABookableExperience taBookableExperience, int entityType, String urlSuffix) {
        this.bookableServerId = taBookableExperience.objId;
        this.name = taBookableExperience.name;

        // Only GetYourGuide things-to-do links get the suffix appended
        if(((SearchEntityType.THINGS_TO_DO.getValue() & entityType) != 0) && ( taBookableExperience.partnerId.getValue() == CommercePartner.GET_YOUR_GUIDE.getValue())) {
            this.url = taBookableExperience.url + urlSuffix;
        } else {
            this.url = taBookableExperience.url;
        }
        this.bookableEntityType = entityType;
        // Stored as the enum's int value, so reading it back means comparing against getValue()
        // rather than the enum constant.
        this.partnerId = taBookableExperience.partnerId.getValue();
    }

    public void saveIfNotExist() {
        try {
            QueryBuilder<MBookableExperience, Integer> QB = this.queryBuilder();
            // Binding the name through a SelectArg passes it as a query parameter, so names
            // containing quotes or other SQL characters match literally.
            SelectArg argName = new SelectArg();
            argName.setValue(this.name);
            QB.where().eq("name", argName);
            MBookableExperience temp = fetchFirst(QB.prepare());

            if (temp == null){
                this.save();
            } else {
                // The stored row is not updated: its other columns keep their old values, and this
                // object just takes its id so later calls address that row.
                this.bookableId = temp.bookableId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Class<MBookableExperience> getModelClass() {
        return MBookableExperience.class;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return this.bookableId;
    }

    public static MBookableExperience getById(int id) {
        return getById(MBookableExperience.class, id);
    }

    @Override
    protected MBookableExperience getInstance() {
        return this;
    }
}
