/*
 * MNeighbourhood stores neighbourhoods built from Thrift Neighborhood objects in the
 * Neighbourhoods table and exposes each one as a map polygon. The constructor turns degree
 * coordinates into microdegree GeoPoints, and ORMLite stores the whole list as one serialized
 * column. saveIfNotExist matches on name, getAll lists rows by name, and getMapPolygon builds a
 * styled MapPolygon from the stored points and caches it.
 */
package com.fendario.android.lib.cityguide.models;

import android.graphics.Color;
import android.graphics.Paint;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.controller.IMapPolygon;
import com.android.lib.map.osm.controller.MapPolygon;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.Coordinate;
import com.fendario.android.lib.common.services.thrift.gen.Neighborhood;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Neighbourhoods")
public class MNeighbourhood extends Model<MNeighbourhood, Integer> implements IMapPolygon{

	/**
	 * The key is the server's objId and is assigned, not generated, so the same server id always
	 * maps to the same row.
	 */
	@DatabaseField(id = true)
    public int neighbourhoodId;

    @DatabaseField
    public String name;

    /**
     * ORMLite's SERIALIZABLE type writes the entire list as Java-serialized bytes into a single
     * column, so its points cannot be queried one by one.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<GeoPoint> polygonPoints;

	/**
	 * init gives a new object an empty, non-null point list. A row loaded from the database gets
	 * whatever the column held.
	 */
	public MNeighbourhood(){
        init();
	}

	public MNeighbourhood(Neighborhood neighborhood){
        init();
        this.neighbourhoodId = neighborhood.objId;
        this.name = neighborhood.name;

        // A null polygon leaves the list empty, so the neighbourhood is still stored but has no
        // shape.
        if (neighborhood.polygon != null) {

            for (Coordinate polygonPoint : neighborhood.polygon) {
                // Degrees are scaled by one million and truncated toward zero. For example,
                // latitude 48.8566 becomes 48856600.
                GeoPoint gPoint = new GeoPoint ((int)(polygonPoint.getLatitude() * 1E6), (int)(polygonPoint.getLongitude()* 1E6));
                this.polygonPoints.add(gPoint);
            }
        }
	}

    private void init() {
        this.polygonPoints = new ArrayList<GeoPoint>();
    }

    /**
     * Rows are matched on name only, with the name bound as a query parameter. If a row with the
     * same name exists, this object takes its id and nothing is written, even if the polygon
     * differs.
     */
    public void saveIfNotExist(){
        MNeighbourhood checkedNeighbourhood;
        try {

            QueryBuilder<MNeighbourhood, Integer> statementBuilder = queryBuilder();
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(this.name);

            statementBuilder.where().eq("name", selectArg);

            checkedNeighbourhood = fetchFirst(statementBuilder.prepare());

            if (checkedNeighbourhood == null)
            {
                this.save();
            }else{
                this.neighbourhoodId = checkedNeighbourhood.neighbourhoodId;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are sorted by name in ascending order. An SQLException yields an empty list rather than
     * null.
     */
    public static List<MNeighbourhood> getAll(){
        List<MNeighbourhood> neighbourhoodsList;
        try{
            MNeighbourhood n = new MNeighbourhood();
            QueryBuilder<MNeighbourhood, Integer> neighbourhoodBuilder = n.queryBuilder();
            neighbourhoodBuilder.orderBy("name", true);
            neighbourhoodsList = n.fetchAll(neighbourhoodBuilder.prepare());
        }catch (SQLException e) {
            e.printStackTrace();
            neighbourhoodsList = new ArrayList<MNeighbourhood>();
        }
        return neighbourhoodsList;
    }

    @Override
    public Integer getPrimaryKeyValue() {
        return neighbourhoodId;
    }

    public static MNeighbourhood getById(int aNeighbourhoodId) {
        return getById(MNeighbourhood.class, aNeighbourhoodId);
    }

	@Override
	protected Class<MNeighbourhood> getModelClass() {
		return MNeighbourhood.class;
	}

    @Override
    protected MNeighbourhood getInstance() {
        return this;
    }

    @Override
    public MapPolygon getMapPolygon() {

        // The polygon and both paints are built on the first call and then reused for the life of
        // this instance.
        if (mMapPolygon == null) {

            mMapPolygon = new MapPolygon();

            Paint polygonPaintSt = new Paint();

            polygonPaintSt.setColor (Color.parseColor("#FF9900"));
            polygonPaintSt.setStyle(Paint.Style.STROKE);
            polygonPaintSt.setStrokeJoin(Paint.Join.ROUND);
            polygonPaintSt.setStrokeCap(Paint.Cap.ROUND);
            polygonPaintSt.setStrokeWidth( 4f );
            polygonPaintSt.setDither(false);
            polygonPaintSt.setAntiAlias(true);

            Paint polygonPaint = new Paint();

            // Color.parseColor reads an 8-digit value as ARGB. The fill is the same orange as the
            // stroke with alpha 0x22, or 34 of 255, about 13% opacity.
            polygonPaint.setColor (Color.parseColor("#22FF9900"));
            polygonPaint.setStyle(Paint.Style.FILL);
            polygonPaint.setAntiAlias(true);

            mMapPolygon.setPaintStroke(polygonPaintSt);
            mMapPolygon.setPaint(polygonPaint);

            // A loaded row whose column was null leaves the polygon without points instead of
            // failing.
            if (polygonPoints != null) {
                mMapPolygon.setPolygon(polygonPoints);
            }
        }

        return mMapPolygon;
    }

    /**
     * This cache has no column, so it lives only in memory and each new instance rebuilds it.
     */
    private MapPolygon mMapPolygon;
}
