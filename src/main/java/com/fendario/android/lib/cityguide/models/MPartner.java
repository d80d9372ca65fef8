/*
 * MPartner stores partners from Thrift Partner objects in the Partners table, keyed by the server
 * objId. The website is flattened to its URL string. saveIfNotExist matches on name, getAll
 * returns all partners sorted by name, and getById looks one up through the Model base class.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.Partner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Partners")
public class MPartner extends Model<MPartner, Integer> {

	public MPartner(){}

	/**
	 * partner.website must be non-null, because its url is read directly.
	 */
	public MPartner(Partner partner){
        this.partnerId = partner.objId;
        this.name = partner.name;
        this.logoUrl = partner.logoUrl;
        this.website = partner.website.url;
	}

    /**
     * Rows are matched on name only. If one exists, this object takes its partnerId and the stored
     * logo and website stay unchanged.
     */
    public void saveIfNotExist(){
        MPartner checkedPartner;
        try {

            QueryBuilder<MPartner, Integer> statementBuilder = queryBuilder();
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(this.name);

            statementBuilder.where().eq("name", selectArg);

            checkedPartner = fetchFirst(statementBuilder.prepare());

            if (checkedPartner == null)
            {
                this.save();
            }else{
                this.partnerId = checkedPartner.partnerId;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns partners sorted by name in ascending order, or an empty list if the query
     * throws SQLException.
     */
    public static List<MPartner> getAll(){
        List<MPartner> partnersList;
        try{
            MPartner p = new MPartner();
            QueryBuilder<MPartner, Integer> partnerBuilder = p.queryBuilder();
            partnerBuilder.orderBy("name", true);
            partnersList = p.fetchAll(partnerBuilder.prepare());
        }catch (SQLException e) {
            e.printStackTrace();
            partnersList = new ArrayList<MPartner>();
        }
        return partnersList;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return partnerId;
    }

	/**
	 * The key comes from the server's objId and is not generated locally.
	 */
	@DatabaseField(id = true)
    public int partnerId;
    
    @DatabaseField
    public String name;
	
    @DatabaseField
    public String logoUrl;
    
    @DatabaseField
    public String website;

    public static MPartner getById(int aPartnerId) {
        return getById(MPartner.class,aPartnerId);
    }

	@Override
	protected Class<MPartner> getModelClass() {
		return MPartner.class;
	}

    @Override
    protected MPartner getInstance() {
        return this;
    }
}
