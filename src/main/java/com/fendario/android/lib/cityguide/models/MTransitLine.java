/*
 * Stores a transit line with its icon and keeps only the stops that fall inside a given bounding
 * box. The Thrift constructor copies the line fields and builds MTransitStop objects for the stops
 * in range. saveAll writes the line row and then, for each stop, the stop itself, a stop-to-line
 * link row and a keyword context row.
 */
package com.fendario.android.lib.cityguide.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.TransitLine;
import com.fendario.android.lib.common.services.thrift.gen.TransitStop;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "TransitLines")
public class MTransitLine extends Model<MTransitLine, Integer> {

  @DatabaseField(id = true)
  public int lineId; // serverId
  @DatabaseField
  public String name;
  @DatabaseField
  public String iconUrl;
  @DatabaseField(dataType = DataType.BYTE_ARRAY)
  public byte[] icon;
  @DatabaseField
  public String localName;
  @DatabaseField
  public String operator;
  @DatabaseField
  public String color;
  @DatabaseField
  public Integer type;

  /**
   * Neither field is a table column. mTransitStops exists only on objects built from a
   * TransitLine; with the no-arg constructor it stays null.
   */
  public Bitmap mBitmapIcon = null;
  public List<MTransitStop> mTransitStops = null;

  public MTransitLine() {
  }

  /**
   * The bounds are inclusive and are unboxed, so none of them may be null. With minLat 48.0 and
   * maxLat 49.0, stops at 48.0 and 49.0 are kept and one at 49.01 is dropped; longitude is checked
   * the same way.
   */
  public MTransitLine(TransitLine transitLine, Double minLat, Double maxLat, Double minLon, Double maxLon)
  {
    mTransitStops = new ArrayList<MTransitStop>();
    this.lineId = transitLine.objId;
    this.name = transitLine.name;
    this.iconUrl = transitLine.iconUrl;
    if (transitLine.type != null) {
      this.type = transitLine.type.getValue();
    }
    this.localName = transitLine.localName;
    this.operator = transitLine.operator;
    this.color = transitLine.color;
    System.out.println(transitLine);
    for (TransitStop k : transitLine.getStops())
    {
      if (minLat <= k.getCoordinate().getLatitude() && k.getCoordinate().getLatitude() <= maxLat && minLon <= k.getCoordinate().getLongitude() && k.getCoordinate().getLongitude() <= maxLon) {
        mTransitStops.add(new MTransitStop(k));
      }
    }
  }

  public void saveAll()
  {
    this.save();
    saveTransitStops();
  }

  public void saveTransitStops() {
    for(MTransitStop transitStop : mTransitStops) {
      // Each stop has its own try, so a failure is logged and the loop moves on to the next stop,
      // while rows already written for the failing stop stay. The link row uses the stopId left
      // after saveIfNotExists.
      try {
      transitStop.saveIfNotExists();
      MTransitStopLine transitStopLine = new MTransitStopLine();
      transitStopLine.lineId = this.lineId;
      transitStopLine.stopId = transitStop.stopId;
      transitStopLine.save();
      MKeywordContext kWords = new MKeywordContext(transitStop);
      kWords.save();
      } catch (Exception e){
        Log.e("MTransitLine", "Failed to save stop " + transitStop.stopId + " for line " + this.lineId, e);
      }
    }
  }

  @Override
  public Integer getPrimaryKeyValue() {
    return this.lineId;
  }

  @Override
  protected Class<MTransitLine> getModelClass() {
    return MTransitLine.class;
  }

  @Override
  protected MTransitLine getInstance(){
    return this;
  }
}
