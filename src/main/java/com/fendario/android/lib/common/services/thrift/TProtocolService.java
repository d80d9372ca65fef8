package com.fendario.android.lib.common.services.thrift;

import com.fendario.android.lib.common.BaseApplicationContext;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.THttpClient;

/**
 * Thrift http api.
 * 
 */
public class TProtocolService
{

    /**
     * Only this class's simple name is used; it becomes the service parameter of the URL.
     */
    private Class<?> mClient;

    /**
     * Constructor
     * 
     * @param pClient
     *            the client. Can't be null.
     */
    public TProtocolService(Class<?> pClient)
    {
        mClient = pClient;
    }

    /**
     * Gets the http protocol used by the generated thrift code.
     * 
     * @return the http protocol
     */
    public TBinaryProtocol getHttpProtocol()
    {
        return getHttpProtocol(mClient);
    }

    /**
     * Gets the http protocol used by the generated thrift code.
     * 
     * @param pClient
     *            the input client, can't be null.
     * @param pBaseApiUrl
     *            the base API url.
     * @return the http protocol, can return null
     */
    public static TBinaryProtocol getHttpProtocol(Class<?> pClient, String pBaseApiUrl)
    {
        TBinaryProtocol result = null;

        try
        {
            String service = pClient.getSimpleName();
            String pack;

            // Only the class with this exact simple name gets its own package value. Every other
            // service class falls through to the second.
            if (service.equals("TripAdvisor"))
            {
                pack = "tripadvisor";
            }
            else
            {
                pack = "everytrail";
            }

            // Nothing is URL-encoded. Base B and class TourService give
            // "B?package=everytrail&service=TourService".
            String uri = pBaseApiUrl + "?package=" + pack + "&service=" + service;
            THttpClient httpClient;
            
            httpClient = new THttpClient(uri);
            
            result = new TBinaryProtocol(httpClient);
        }
        catch (Exception e)
        {
            // Any setup failure is swallowed and null is returned, so callers must expect a null
            // protocol.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Gets the http protocol used by the generated thrift code.
     * 
     * @param pClient
     *            the input client, can't be null.
     * @return the http protocol, can return null
     */
    public static TBinaryProtocol getHttpProtocol(Class<?> pClient)
    {
        // The property is read on every call, so a changed API_THRIFT_URL applies to the next
        // client built.
        return getHttpProtocol(pClient, BaseApplicationContext.getInstance().mConfig.getProperty("API_THRIFT_URL"));
    }
}
