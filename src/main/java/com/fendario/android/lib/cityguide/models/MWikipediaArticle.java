package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.WikipediaArticle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Wikipedia article shown as a POI's overview, linked by the POI's server id.
 */
@DatabaseTable(tableName = "WikipediaArticles")
public class MWikipediaArticle extends Model<MWikipediaArticle, Integer> {

    @DatabaseField(generatedId = true)
    public int wikipediaArticleId;

    @DatabaseField
    public Integer pointOfInterestServerId; // Not foreign

    /**
     * HTML text.
     */
    @DatabaseField
    public String overview;

    @DatabaseField
    public String url;

    public MWikipediaArticle() {
    }

    /**
     * The server's WikipediaArticle carries no field the app stores; the POI's server id is set by
     * the caller before saving.
     */
    public MWikipediaArticle(WikipediaArticle aArticle) {
    }

    /**
     * Articles of the POI in stored order. A limit of zero or less returns every match; an empty
     * list on SQL failure.
     */
    public static List<MWikipediaArticle> getBypointOfInterestServerId(int aPointOfInterestServerId, int limit) {
        List<MWikipediaArticle> articles;
        try {
            MWikipediaArticle article = new MWikipediaArticle();
            QueryBuilder<MWikipediaArticle, Integer> queryBuilder = article.queryBuilder();
            queryBuilder.where().eq("pointOfInterestServerId", aPointOfInterestServerId);
            queryBuilder.orderBy("wikipediaArticleId", true);
            if (limit > 0) {
                queryBuilder.limit((long) limit);
            }
            articles = article.query(queryBuilder.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
            articles = new ArrayList<MWikipediaArticle>();
        }
        return articles;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return wikipediaArticleId;
    }

    @Override
    protected Class<MWikipediaArticle> getModelClass() {
        return MWikipediaArticle.class;
    }

    @Override
    protected MWikipediaArticle getInstance() {
        return this;
    }
}
