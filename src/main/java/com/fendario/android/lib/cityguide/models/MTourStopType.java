/*
 * Stores tour stop types keyed by server id and, when saving, deduplicates them by name.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.StopType;

@DatabaseTable(tableName = "TourStopTypes")
public class MTourStopType extends Model<MTourStopType, Integer> {

    @DatabaseField(id = true)
    public int tourStopTypeId; // serverId
    @DatabaseField
    public String name;

    public MTourStopType() {
    }

    public MTourStopType(StopType aStopType) {
        this.tourStopTypeId = aStopType.objId;
        this.name = aStopType.name;
    }

    /**
     * Matches on name, not on id. If a row with the same name exists, this object takes that row's
     * id and nothing is written; for example, an incoming id 7 named "Museum" becomes 2 when row 2
     * already has that name. With a null name nothing is saved and the id stays as given. Query or
     * save failures are printed and swallowed.
     */
    public void saveIfNotExist() {
        try {
            if (this.name != null) {
                QueryBuilder<MTourStopType, Integer> userQueryBuilder = queryBuilder();
                Where<MTourStopType, Integer> where = userQueryBuilder.where();
                where.eq("name", this.name);
                MTourStopType stopType = fetchFirst(userQueryBuilder.prepare());
                if (stopType == null) {
                    this.save();
                }
                else {
                    this.tourStopTypeId = stopType.tourStopTypeId;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return this.tourStopTypeId;
    }

    @Override
    protected Class<MTourStopType> getModelClass() {
        return MTourStopType.class;
    }

    @Override
    protected MTourStopType getInstance(){
        return this;

    }

}
