/*
 * MMedia maps rows of the Medias table through the Model base class, which supplies the save,
 * queryBuilder, fetchFirst, queryRaw and delete calls used here. Each media row can name an owning
 * entity through entityType and entityTypeId, and a coordinate through coordinateId.
 * saveCoordinate must run before the row is saved so that coordinateId holds the coordinate's id.
 * Static helpers read every stored small or large picture URL with raw SQL and delete all check-in
 * media, which use entity type 7. The query helpers print and swallow their errors, so callers get
 * empty lists or unchanged state instead of exceptions.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Medias")
public class MMedia extends Model<MMedia, Integer> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database fills this in on insert; saveIfNotExists can instead copy it from a matching
     * stored row.
     */
    @DatabaseField(generatedId = true)
    public int mediaId;

    @DatabaseField
    public int mediaServerId; 
	
	/**
	 * This is set by saveCoordinate from mCoordinate; the object itself has no column, so only
	 * this id reaches the table.
	 */
	@DatabaseField
    public Integer coordinateId;
	public MCoordinate mCoordinate;

	@DatabaseField
    public Integer mediaType;
	
	/**
	 * This has no column, so ORMLite never stores it in Medias.
	 */
	public MTAUser mTAUser;
	
	@DatabaseField
    public String publishedDate;
	
	@DatabaseField
    public String title;
    
    @DatabaseField
    public String description;
    
    @DatabaseField
    public Short duration;
    
    @DatabaseField
    public String url;

    @DatabaseField
    public String largePicture;

    @DatabaseField
    public String mediumPicture;

    @DatabaseField
    public String smallPicture;

    @DatabaseField
    public String captureTime;

    @DatabaseField
    public Integer source;

    @DatabaseField
    public Integer entityType;

    @DatabaseField
    public Integer entityTypeId;

    /**
     * This saves the coordinate first and then copies its coordinateId, so the id is read only
     * after the coordinate's own save. A null mCoordinate leaves coordinateId as it was.
     */
    public void saveCoordinate() {        
		if (this.mCoordinate != null) {
        	this.mCoordinate.save();
        	coordinateId = this.mCoordinate.coordinateId;
        }
    }

    /**
     * This stamps the owning entity onto the row before the base save, so the stored row always
     * carries the pair passed in. The base save's int result is returned unchanged.
     */
    public int save(int aMediaEntityType, int aMediaEntityTypeId) {
        this.entityType = aMediaEntityType;
        this.entityTypeId = aMediaEntityTypeId;
        return super.save();
    }

    /**
     * Duplicates are detected by largePicture, or without one by the entity the media belongs to.
     * If a row already matches, this object takes its mediaId and nothing is written; the stored
     * row's other fields are left unchanged.
     * Errors are printed and swallowed.
     */
    public void saveIfNotExists(){
        MMedia checkedPicture;
        try {  
            
            QueryBuilder<MMedia, Integer> statementBuilder = queryBuilder();

            Where<MMedia, Integer> where = statementBuilder.where();
            
            // The key is chosen in order. For example, largePicture "a.jpg" matches any row with
            // that URL, whatever its entity. With a null largePicture, entityType 7 and
            // entityTypeId 12, it matches only rows that have no largePicture and the same pair.
            if (this.largePicture != null) {
                where.eq("largePicture", this.largePicture);
            } else if (this.entityType != null && this.entityTypeId != null) {
                where.and(where.isNull("largePicture"), where.eq("entityType", this.entityType), where.eq("entityTypeId", this.entityTypeId));
            } else {
                // With neither key there is nothing to compare against, so the row is always
                // inserted, and repeated calls add duplicates.
                this.save();
                return;
            }
            
            // Only the first match is used, even if several stored rows share the key.
            checkedPicture = fetchFirst(statementBuilder.prepare());

            if (checkedPicture == null)
            {   
            	this.save();
            }else{
                this.mediaId = checkedPicture.mediaId;
            }             

        }catch (Exception e) {             
            e.printStackTrace();
        }        
    }
    
    /**
     * Each raw result row is a String array whose column 0 is smallPicture. Rows come back in
     * database order, and duplicate URLs are kept. If the query fails, the list holds whatever had
     * been collected before the error.
     */
    public static List<String> getAllSmallPictureUrls() {
        List<String> urlList  = new ArrayList<String>();

        try {

            String sql = "SELECT smallPicture FROM Medias WHERE smallPicture IS NOT NULL";
            GenericRawResults<String[]> result = new MMedia().queryRaw(sql);

            if (result != null) {
                for (String[] column : result) {
                    if (column[0] != null) {
                        urlList.add(column[0]);
                    }
                }
                result.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }  
        return urlList;
    }

    /**
     * This works like getAllSmallPictureUrls but reads the largePicture column.
     */
    public static List<String> getAllLargePictureUrls() {
        List<String> urlList  = new ArrayList<String>();

        try {

            String sql = "SELECT largePicture FROM Medias WHERE largePicture IS NOT NULL";
            GenericRawResults<String[]> result = new MMedia().queryRaw(sql);

            if (result != null) {
                for (String[] column : result) {
                    if (column[0] != null) {
                        urlList.add(column[0]);
                    }
                }
                result.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }  
        return urlList;
    }
    
    /**
     * This removes every row whose entityType is 7, whatever its mediaType, including pictures not
     * yet uploaded. Only SQLException is caught here.
     */
    public static void deleteCheckinMediasAll()
    {       
        try {
        
            MMedia media = new MMedia();
            
            DeleteBuilder<MMedia, Integer> deleteBuilder = media.deleteBuilder();            
                    
            Where<MMedia, Integer> where = deleteBuilder.where();
            
            // 7 is the check-in entity type
            where.eq("entityType", (short) 7);
            
            deleteBuilder.setWhere(where);
            
            media.delete(deleteBuilder.prepare());
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
	@Override
	protected Class<MMedia> getModelClass() {
		return MMedia.class;
	}

	@Override
	protected MMedia getInstance() {
		// The base class works on the object returned here, so it must be this instance.
		return this;
	}

    @Override
    public Integer getPrimaryKeyValue() {
        return mediaId;
    }
}
