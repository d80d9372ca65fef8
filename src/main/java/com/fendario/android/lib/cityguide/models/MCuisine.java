/*
 * Stores cuisines in the Cuisines table and loads them all sorted by name. A cuisine's key is the
 * server object's id, and helpers split a cuisine list into parallel name and id lists. Saving
 * goes through saveIfNotExist, which checks for duplicates by name rather than by id.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.TACuisine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Cuisines")
public class MCuisine extends Model<MCuisine, Integer> {

    /**
     * Not generated: the second constructor copies the server object's id here. saveIfNotExist can
     * replace it with the id of a stored cuisine that has the same name.
     */
    @DatabaseField(id = true)
    public int cuisineId;

    @DatabaseField
    public String name;

    public MCuisine() {
        super();
    }

    public MCuisine(final TACuisine cuisineObj) {
        cuisineId = cuisineObj.objId;
        name = cuisineObj.cuisine;
    }

    /**
     * Saves the cuisine only if one with the same name does not
     * already exist on the device.
     */
    public void saveIfNotExist() {
        try {
            final QueryBuilder<MCuisine, Integer> statementBuilder = queryBuilder();
            statementBuilder.where().eq("name", this.name );
            final MCuisine cuisine = fetchFirst(statementBuilder.prepare());
            if (cuisine != null) {
                // A match by name wins over the server id. This object takes the stored row's id
                // and nothing is written, so later code that links to this cuisine uses the id
                // already on the device.
                this.cuisineId = cuisine.cuisineId;
            } else {
                this.save();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static List<MCuisine> getAll() {
        List<MCuisine> cuisines = null;
        try {

            final MCuisine cuisine = new MCuisine();
            final QueryBuilder<MCuisine, Integer> statementBuilder = cuisine.queryBuilder();
            statementBuilder.orderBy("name", true);
            // Sorted ascending by name. On an SQLException the method returns an empty list
            // instead of throwing.
            cuisines = cuisine.fetchAll(statementBuilder.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
            cuisines = new ArrayList<MCuisine>();
        }
        return cuisines;
    }

    /**
     * Keeps the input order, so index i here matches index i of getCuisineIds for the same list.
     */
    public static List<String> getCuisineNames(List<MCuisine> cuisines) {
        final List<String> names = new ArrayList<String>();
        for (MCuisine mc : cuisines) {
            names.add(mc.name);
        }
        return names;
    }

    public static List<Integer> getCuisineIds(List<MCuisine> cuisines) {
        final List<Integer> ids = new ArrayList<Integer>();
        for (MCuisine mc : cuisines) {
            ids.add(mc.cuisineId);
        }
        return ids;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return cuisineId;
    }

    @Override
    protected Class<MCuisine> getModelClass() {
        return MCuisine.class;
    }

    @Override
    protected MCuisine getInstance() {
        return this;
    }
}
