/*
 * MPicture specialises MMedia for pictures and shares the Medias table; every constructor sets
 * mediaType to PICTURE. Three constructors map the Thrift shapes Picture, TAPhoto and
 * CheckInPicture onto the media columns. Static helpers fetch media by id in bulk, in the caller's
 * order, or only for check-ins (entity type 7), and count check-in pictures that have no server id
 * yet. The queries run through a plain MMedia instance, so they return MMedia objects.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fendario.android.lib.common.services.thrift.gen.CheckInPicture;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.Picture;
import com.fendario.android.lib.common.services.thrift.gen.TAPhoto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(tableName = "Medias")
public class MPicture extends MMedia {

	public MPicture (){
        super.mediaType = MediaType.PICTURE.getValue();
    }
	
	/**
	 * The coordinate is only wrapped in memory here; saveCoordinate has to run before saving for
	 * coordinateId to be set.
	 */
	public MPicture (Picture pic){
        this.mediaServerId = pic.objId;
		this.mediaType = MediaType.PICTURE.getValue();
        this.captureTime = pic.captureTime;
        this.description = pic.desc;
        this.title = pic.title;
        this.largePicture = pic.fullsize;
        this.smallPicture = pic.thumbnail;
        
        if(pic.coordinate != null)
        	this.mCoordinate = new MCoordinate(pic.coordinate);   	     	
	}

    /**
     * photo.large, photo.small and photo.medium must all be non-null, because each url is read
     * directly. No server id or owning entity is set.
     */
    public MPicture(TAPhoto photo){
        super.mediaType = MediaType.PICTURE.getValue();
        this.title = photo.title;
        this.largePicture = photo.large.url;
        this.smallPicture = photo.small.url;
        this.mediumPicture = photo.medium.url;
        this.publishedDate = photo.publishedDate;
    }

    /**
     * entityType 7 marks the row as a check-in picture. An objId of 0 means
     * countPendingCheckInPhotos counts this picture as pending.
     */
    public MPicture(CheckInPicture photo) {
        super.mediaType = MediaType.PICTURE.getValue();
        // 7 is the check-in entity type
        this.entityType = 7;
        this.largePicture = photo.fullsizeUrl;
        this.smallPicture = photo.thumbnailUrl;
        this.title = photo.caption;
        this.captureTime = photo.captureTime;
        this.mediaServerId = photo.objId;
    }

    public static MPicture getById(int aMediaId) {
        return getById(MPicture.class, aMediaId);
    }

    /**
     * This uses a single IN query, so rows come back in database order rather than list order, and
     * ids with no row are left out. An SQLException yields an empty list.
     */
    public static List<MMedia> getPictures(List<Integer> pictureIds) {
        List<MMedia> list = new ArrayList<MMedia>();
        MMedia p = new MMedia();
        try {

            QueryBuilder<MMedia, Integer> pictureBuilder = p.queryBuilder();
            Where<MMedia, Integer> where = pictureBuilder.where();
            where.in("mediaId", pictureIds);
            list = p.query(pictureBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * This runs one query per id to keep the caller's order. For example, ids [5, 2] give [row 5,
     * row 2]. If an id has no row, fetchFirst's result is added as it is, so the list still lines
     * up with the ids. After an SQLException the list holds only the ids done so far.
     */
    public static List<MMedia> getPicturesByOrder(List<Integer> pictureIds) {
        List<MMedia> list = new ArrayList<MMedia>();
        MMedia p = new MMedia();
        try {
            for(Integer pictureId : pictureIds) {
                QueryBuilder<MMedia, Integer> pictureBuilder = p.queryBuilder();
                Where<MMedia, Integer> where = pictureBuilder.where();
                where.in("mediaId", pictureId);
                list.add(p.fetchFirst(pictureBuilder.prepare()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
	
    /**
     * Only rows that match both the id and entity type 7 are kept. An id that belongs to some
     * other entity is dropped without notice, so the result can be shorter than pictureIds.
     */
    public static List<MMedia> getPicturesForAllCheckInsByIds(List<Integer> pictureIds) {
    	List<MMedia> list = new ArrayList<MMedia>();
    	MMedia p = new MMedia();
    	try {
            for (Integer pictureId: pictureIds) {
        		QueryBuilder<MMedia, Integer> pictureBuilder = p.queryBuilder();
        		Where<MMedia, Integer> where = pictureBuilder.where();
        		where.eq("mediaId", pictureId);
        		where.and();
        		where.eq("entityType", (short) 7);
            	
        		MMedia pic = p.fetchFirst(pictureBuilder.prepare());
        		if (pic != null) {
            		list.add(pic);
            	}
            }                
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * This counts check-in pictures whose mediaServerId is null or 0, which are stored locally but
     * carry no server id. It returns -1 if the query fails or yields no row. SQLite table names
     * are case-insensitive, so "medias" refers to the Medias table.
     */
    public static long countPendingCheckInPhotos()
    {
        long count = -1;  
        
        try {  
            String sql = "SELECT COUNT(*) FROM medias WHERE mediaType=" + MediaType.PICTURE.getValue() + " and entityType = 7 and (mediaServerId is null or mediaServerId = 0) ";

			MPointOfInterest poi = new MPointOfInterest();
			
            GenericRawResults<String[]> results = poi.queryRaw(sql);
            Iterator<String[]> iterator = results.iterator();
            if (iterator.hasNext()) {
                String[] resultArray = iterator.next();
                // COUNT(*) comes back as the string in column 0 and is parsed into a long.
                count = new Long(resultArray[0]);
                System.out.println("Count = " + count);
            }                
            results.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }            
        return count;
    }

    /**
     * getModelClass is inherited from MMedia and returns MMedia.class; only the instance handed to
     * the base class changes.
     */
    @Override
    protected MPicture getInstance() {
        return this;
    }
}
