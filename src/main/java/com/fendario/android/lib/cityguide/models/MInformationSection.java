/*
 * Stores text sections from the server in the InformationSections table, each with a title and a
 * category type. It reads them back in three ways: all sections in id order, the distinct category
 * types, and the sections of one category. The all-sections and by-category readers fall back to
 * an empty list on errors instead of throwing.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.InformationSection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "InformationSections")
public class MInformationSection extends Model<MInformationSection, Integer> {

    /**
     * The database generates this local key; the server's id is kept separately in
     * informationSectionServerId.
     */
    @DatabaseField(generatedId = true)
    public int informationSectionId;

    @DatabaseField
    public int informationSectionServerId;

    @DatabaseField
    public Integer categoryType;

    @DatabaseField
    public String text;

    @DatabaseField
    public String title;

    public MInformationSection() {
        super();
    }

    public MInformationSection(final InformationSection infoSection) {
        this.informationSectionServerId = infoSection.objId;
        // infoSection.categoryType must be non-null, since its numeric value is read here with
        // getValue().
        this.categoryType = infoSection.categoryType.getValue();
        this.text = infoSection.text;
        this.title = infoSection.title;
    }

    /*
     *  Get all InformationSection from the database
     */
    public static List<MInformationSection> getInformationSections() {
        List<MInformationSection> informationSections = new ArrayList<MInformationSection>();
        try {
            final MInformationSection is = new MInformationSection();
            final QueryBuilder<MInformationSection, Integer> statementBuilder = is.queryBuilder();
            // Ordered ascending by the local generated id. On any exception the empty list created
            // above is returned.
            statementBuilder.orderBy("informationSectionId", true);
            informationSections = is.fetchAll(statementBuilder.prepare());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return informationSections;
    }

    /*
     *  Get all categoryType distinct from the database
     */
    public static List<Integer> getInformationSectionCategoryTypeDistinct() {
        final MInformationSection i = new MInformationSection();
        List<MInformationSection> infoSections = i.fetchAll();
        List<Integer> categoryTypes = new ArrayList<Integer>();
        // Keeps each type once, in first-seen order, using a linear contains check. For stored
        // types 2, 1, 2, null the result is [2, 1, null].
        for(MInformationSection infoSection : infoSections) {
            if (!categoryTypes.contains(infoSection.categoryType)) {
                categoryTypes.add(infoSection.categoryType);
            }
        }

        return categoryTypes;
    }

    public static List<MInformationSection> getByCategoryType(int categoryType) {
        final MInformationSection i = new MInformationSection();
        List<MInformationSection> results = new ArrayList<MInformationSection>();
        try {
            QueryBuilder<MInformationSection, Integer> statementBuilder = i.queryBuilder();
            Where<MInformationSection, Integer> where = statementBuilder.where();
            where.eq("categoryType", categoryType);
            // On an SQLException the empty list created before the try is returned.
            results = i.query(statementBuilder.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return results;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return informationSectionId;
    }

    @Override
    protected Class<MInformationSection> getModelClass() {
        return MInformationSection.class;
    }

    @Override
    protected MInformationSection getInstance() {
        return this;
    }
}
