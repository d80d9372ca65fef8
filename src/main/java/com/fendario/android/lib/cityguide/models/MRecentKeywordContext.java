/*
 * Keeps a short list of recently used keyword contexts, each addressed by entity type and entity
 * id, with the time it was last logged. getRecentList loads the matching MKeywordContext for up to
 * RECENTS_MAX_ROWS of the newest rows and skips those it cannot load. cleanRecents deletes the
 * single oldest row whenever the table holds RECENTS_MAX_ROWS or more rows, so each call removes
 * at most one row.
 */
package com.fendario.android.lib.cityguide.models;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A recently used keyword context, referenced by entity type and id.
 */
@DatabaseTable(tableName = "RecentKeywordContexts")
public class MRecentKeywordContext extends Model<MRecentKeywordContext, Integer> {

    /**
     * Both the read limit of getRecentList and the row count at which cleanRecents prunes.
     */
    private static int RECENTS_MAX_ROWS = 30;

    @DatabaseField
    public int entityType;

    /**
     * The primary key is the entity id alone, so two rows with the same id but different entity
     * types cannot both be stored.
     */
    @DatabaseField(id = true)
    public int entityTypeId;

    /**
     * Stored as an SQL date string so that datetime(recentLogDate) can order rows.
     */
    @DatabaseField
    public String recentLogDate;

    public MRecentKeywordContext() {
        super();
    }

    public MRecentKeywordContext(int aEntityType, int aEntityTypeId) {
        super();
        this.entityType = aEntityType;
        this.entityTypeId = aEntityTypeId;
    }

    public static List<MKeywordContext> getRecentList() {
        List<MKeywordContext> result = new ArrayList<>();

        MRecentKeywordContext rec = new MRecentKeywordContext();
        QueryBuilder<MRecentKeywordContext, Integer> statementBuilder = rec.queryBuilder();
        statementBuilder.orderByRaw(" datetime(recentLogDate) desc");
        statementBuilder.limit(Long.valueOf(RECENTS_MAX_ROWS));

        List<MRecentKeywordContext> recents = null;
        try {
            recents = rec.fetchAll(statementBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // If the fetch failed, recents is null and the resulting exception is caught below,
            // returning an empty list.
            for (MRecentKeywordContext recent : recents) {
                MKeywordContext keywordContext = MKeywordContext.getRecentsByEntityId(recent.entityType, recent.entityTypeId);
                if (keywordContext != null) {
                    result.add(keywordContext);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static void cleanRecents() throws Exception  {

        long time = System.currentTimeMillis();

        MRecentKeywordContext r = new MRecentKeywordContext();
        long countRows = r.countOf();

        Log.i("cleanRecents()", "cleanRecents() countRows = " + countRows);

        // Number of rows exceeded
        if (countRows >= RECENTS_MAX_ROWS) {

            // Fetches only the oldest row, the one to delete, by ascending log time.
            MRecentKeywordContext r1 = new MRecentKeywordContext();
            QueryBuilder<MRecentKeywordContext, Integer> statementBuilder = r1.queryBuilder();
            statementBuilder.orderByRaw(" datetime(recentLogDate) asc");
            statementBuilder.limit(1);

            List<MRecentKeywordContext> recents = null;
            try {
                recents = r1.fetchAll(statementBuilder.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            MRecentKeywordContext r2 = new MRecentKeywordContext();
            DeleteBuilder<MRecentKeywordContext, Integer> deleteBuilder = r2.deleteBuilder();
            Where<MRecentKeywordContext, Integer> where = deleteBuilder.where();
            where.and(where.eq("entityType", recents.get(0).entityType), where.eq("entityTypeId",  recents.get(0).entityTypeId));
            r2.delete(deleteBuilder.prepare());

            Log.i("cleanRecents()", "cleanRecents() time = " + (System.currentTimeMillis() - time) + "ms");
        }
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return entityTypeId;
    }

    @Override
    protected Class<MRecentKeywordContext> getModelClass() {
        return MRecentKeywordContext.class;
    }

    @Override
    protected MRecentKeywordContext getInstance() {
        return this;
    }

}
