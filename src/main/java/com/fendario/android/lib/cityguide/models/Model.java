package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.fendario.android.lib.cityguide.CGContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the ORMLite models. Every call goes through the DAO of getModelClass() on the city
 * guide database that CGContext currently holds, so a swapped database is picked up at once.
 * The convenience calls (save, update, delete, fetchAll(), countOf, idExists, getById) print and
 * swallow SQL errors; the query calls pass them on.
 */
public abstract class Model<T, ID> {

    /**
     * The class whose DAO serves this model; subclasses sharing a table may keep their parent's.
     */
    protected abstract Class<T> getModelClass();

    protected abstract T getInstance();

    public abstract ID getPrimaryKeyValue();

    private static <M, K> Dao<M, K> getDao(Class<M> aClass) {
        return CGContext.getInstance().mDatabaseHelper.getDao(aClass);
    }

    private Dao<T, ID> getDao() {
        return getDao(getModelClass());
    }

    /**
     * Looks a row up by its primary key; null when there is none or the query fails, also when no
     * database could be opened (CGContext's start then goes on to its error dialog).
     */
    public static <M> M getById(Class<M> aClass, int aId) {
        try {
            Dao<M, Integer> dao = getDao(aClass);
            return dao.queryForId(aId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up the row with the same primary key as aModel; null when there is none.
     */
    public static <M> M getById(Class<M> aClass, M aModel) {
        try {
            Dao<M, Object> dao = getDao(aClass);
            return dao.queryForSameId(aModel);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public QueryBuilder<T, ID> queryBuilder() {
        return getDao().queryBuilder();
    }

    public DeleteBuilder<T, ID> deleteBuilder() {
        return getDao().deleteBuilder();
    }

    /**
     * First row of the query, or null.
     */
    public T fetchFirst(PreparedQuery<T> aQuery) throws SQLException {
        return getDao().queryForFirst(aQuery);
    }

    /**
     * Every row of the table; an empty list if the query fails.
     */
    public List<T> fetchAll() {
        try {
            return getDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    public List<T> fetchAll(PreparedQuery<T> aQuery) throws SQLException {
        return getDao().query(aQuery);
    }

    public List<T> query(PreparedQuery<T> aQuery) throws SQLException {
        return getDao().query(aQuery);
    }

    public GenericRawResults<String[]> queryRaw(String aSql) throws SQLException {
        return getDao().queryRaw(aSql);
    }

    /**
     * aArgs are bound to the ? of aSql in order.
     */
    public GenericRawResults<String[]> queryRaw(String aSql, String... aArgs) throws SQLException {
        return getDao().queryRaw(aSql, aArgs);
    }

    /**
     * Columns beyond aTypes come back as strings.
     */
    public GenericRawResults<Object[]> queryRaw(String aSql, DataType... aTypes) throws SQLException {
        return getDao().queryRaw(aSql, aTypes);
    }

    /**
     * Inserts the row, or updates it when its id is already stored. A generated id still at 0
     * always inserts, and the new id is written back into the object. Returns the rows changed.
     */
    public int save() {
        try {
            return getDao().createOrUpdate(getInstance()).getNumLinesChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int update() {
        try {
            return getDao().update(getInstance());
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Deletes the row with this object's id.
     */
    public int delete() {
        try {
            return getDao().delete(getInstance());
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delete(PreparedDelete<T> aDelete) throws SQLException {
        return getDao().delete(aDelete);
    }

    /**
     * Number of rows in the table; 0 if the count fails.
     */
    public long countOf() {
        try {
            return getDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean idExists(ID aId) {
        try {
            return getDao().idExists(aId);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
