package com.fendario.android.lib.common.services.thrift;

import com.fendario.android.lib.common.helpers.ThriftStorageHelper;
import com.fendario.android.lib.common.services.thrift.gen.AppConfig;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.InformationCategory;
import com.fendario.android.lib.common.services.thrift.gen.Neighborhood;
import com.fendario.android.lib.common.services.thrift.gen.Options;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;
import com.fendario.android.lib.common.services.thrift.gen.TATripIdea;
import com.fendario.android.lib.common.services.thrift.gen.Tour;
import com.fendario.android.lib.common.services.thrift.gen.TransitLine;

import java.util.List;

import org.apache.thrift.TException;

/**
 * API to the Thrift services on the server.
 * 
 */
public class CityGuideCacheService
{

    private CityGuideService.Client mCityGuideService;

    /**
     * One helper shared by every method. Each method calls close() on it after its read or write.
     */
    private ThriftStorageHelper mThriftStorageHelper = null;

    /**
     * Instantiates a new Thrift service api.
     * 
     * @param cachePath
     *            the path of the cache files
     * @param pBaseApiUrl
     *            the base api url
     */
    public CityGuideCacheService(String cachePath, String pBaseApiUrl)
    {
        // These calls block. On a cache miss every method below does network I/O, so call them off
        // the UI thread.
        mCityGuideService = new CityGuideService.Client(TProtocolService.getHttpProtocol(CityGuideService.class, pBaseApiUrl));

        //make the base path for the cache files
        mThriftStorageHelper = new ThriftStorageHelper(cachePath);
    }

    /**
     * Gets the configuration.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @param pLocales
     *            the locales
     * @param pVersion
     *            the version
     * @return the configuration
     * @throws Exception
     *             the exception
     */
    public AppConfig getConfiguration(int pCityGuideId, List<String> pLocales, String pVersion) throws Exception
    {
        AppConfig result = null;
        
        // The key holds the id and version: id 12 with version "2.1" gives
        // "cg12_getConfiguration_v2.1". The locales are not in the key, so one cached config
        // serves every locale list.
        String params = "cg" + pCityGuideId + "_getConfiguration" + "_v" + pVersion;
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);

        if (readFromCache)
        {
            // A single object is read by filling a new instance in place; the list methods below
            // get a new list from the helper instead.
            result = new AppConfig();
            mThriftStorageHelper.readObjectFromFile(result, params);
        }
        else
        {
            result = mCityGuideService.getConfiguration(pCityGuideId, null, pVersion);
            
            // A thrown remote exception propagates before this write and before close().
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        // Reached on both paths, after the read or the write.
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the all configurations.
     * 
     * @param pCityGuideIds
     *            the city guide ids
     * @param pLocales
     *            the locales
     * @param pVersion
     *            the version
     * @return the all configurations
     * @throws Exception
     *             the exception
     */
    public List<AppConfig> getAllConfigurations(List<Integer> pCityGuideIds, List<String> pLocales, String pVersion) throws Exception
    {
        List<AppConfig> result = null;
        
        // The key ignores the id list and the locales, so every call with the same version shares
        // one file. Version "3" gives "cg_all_getConfiguration_v3".
        String params = "cg_all" + "_getConfiguration" + "_v" + pVersion;
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);

        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(AppConfig.class, params);
        }
        else
        {
            result = mCityGuideService.getAllConfigurations(pCityGuideIds, pLocales, pVersion);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the tours.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @param pOptions
     *            the options
     * @return the tours
     * @throws TException
     *             the t exception
     */
    public List<Tour> getTours(int pCityGuideId, Options pOptions) throws TException
    {
        List<Tour> result;

        // pOptions is not part of the key, so there is one cache file per guide whatever options
        // are passed.
        String params = "cg" + pCityGuideId + "_getTours";
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);
      
        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(Tour.class, params);
        }
        else
        {
            result = mCityGuideService.getTours(pCityGuideId, pOptions);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the information for a city guide.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @param pOptions
     *            the options
     * @return the information
     * @throws TException
     *             the t exception
     */
    public List<InformationCategory> getInformation(int pCityGuideId, Options pOptions) throws TException
    {
        List<InformationCategory> result;
        
        // Keyed by guide only; pOptions does not change which file is read.
        String params = "cg" + pCityGuideId + "_getInformation";
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);
        
        System.out.println("FileRead = " + readFromCache);
        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(InformationCategory.class, params);
        }
        else
        {
            result = mCityGuideService.getInformation(pCityGuideId, pOptions);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the neighbourhoods.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @param pReturnPolygons
     *            the return polygons
     * @return the neighbourhoods
     * @throws TException
     *             the t exception
     */
    public List<Neighborhood> getNeighborhoods(int pCityGuideId, boolean pReturnPolygons)
            throws TException
    {
        List<Neighborhood> result;
        
        // pReturnPolygons is not in the key. A list cached by a call with one flag value is
        // returned for the other.
        String params = "cg" + pCityGuideId + "_getNeighborhoods";
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);
      
        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(Neighborhood.class, params);
        }
        else
        {
            result = mCityGuideService.getNeighborhoods(pCityGuideId, pReturnPolygons);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the hotels for a city guide.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @param pOptions
     *            the options
     * @return the hotels
     * @throws TException
     *             the t exception
     */
    public List<TALocation> getHotels(int pCityGuideId, Options pOptions) throws TException
    {
        List<TALocation> result = null;

        // The paging offset is in the key, so each page is cached apart: guide 7 at offset 20
        // gives "cg7_getHotels_20". Other options are ignored, and pOptions must not be null.
        String params = "cg" + pCityGuideId + "_getHotels" + "_" + pOptions.getOffset();
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);
      
        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(TALocation.class, params);
        }
        else
        {
            result = mCityGuideService.getHotels(pCityGuideId, pOptions);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the restaurants for a city guide.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @param pOptions
     *            the options
     * @return the restaurants
     * @throws TException
     *             the t exception
     */
    public List<TALocation> getRestaurants(int pCityGuideId, Options pOptions) throws TException
    {
        List<TALocation> result = null;
        
        // Keyed like getHotels: one file per guide and offset, so pOptions must not be null.
        String params = "cg" + pCityGuideId + "_getRestaurants" + "_" + pOptions.getOffset();
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);
      
        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(TALocation.class, params);
        }
        else
        {
            result = mCityGuideService.getRestaurants(pCityGuideId, pOptions);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the attractions for a city guide.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @param pOptions
     *            the options
     * @return the attractions
     * @throws TException
     *             the t exception
     */
    public List<TALocation> getAttractions(int pCityGuideId, Options pOptions) throws TException
    {
        List<TALocation> result = null;

        // One file per guide and offset, as for hotels and restaurants.
        String params = "cg" + pCityGuideId + "_getAttractions" + "_" + pOptions.getOffset();
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);
      
        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(TALocation.class, params);
        }
        else
        {
            result = mCityGuideService.getAttractions(pCityGuideId, pOptions);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the all transit lines for a city guide.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @return the transit lines
     * @throws TException
     *             the t exception
     */
    public List<TransitLine> getTransitLines(int pCityGuideId) throws TException
    {
        List<TransitLine> result = null;
        
        // The trailing underscore is part of the key. Changing it would stop existing cache files
        // from matching.
        String params = "cg" + pCityGuideId + "_getTransitLines_";
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);
      
        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(TransitLine.class, params);
        }
        else
        {
            result = mCityGuideService.getTransitLines(pCityGuideId);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }

    /**
     * Gets the trip ideas.
     * 
     * @param pCityGuideId
     *            the city guide id
     * @return the trip ideas
     * @throws TException
     *             the t exception
     */
    public List<TATripIdea> getTripIdeas(int pCityGuideId) throws TException
    {
        List<TATripIdea> result = null;
        
        // No options are passed, so the key depends only on the guide id, with a trailing
        // underscore.
        String params = "cg" + pCityGuideId + "_getTripIdeas_";
        boolean readFromCache = mThriftStorageHelper.isReadFromCache(params);
      
        if (readFromCache)
        {
            result = mThriftStorageHelper.readObjectsFromFile(TATripIdea.class, params);
        }
        else
        {
            result = mCityGuideService.getTripIdeas(pCityGuideId);
            
            mThriftStorageHelper.writeObjectToFile(result, params);
        }
        
        mThriftStorageHelper.close();
        
        return result;
    }
}
