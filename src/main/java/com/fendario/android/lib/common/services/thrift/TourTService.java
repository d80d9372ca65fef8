/*
 * Async Thrift request to the Tour service, launched through the base class, which calls the named
 * method on this client.
 */
package com.fendario.android.lib.common.services.thrift;

import com.fendario.android.lib.common.services.thrift.gen.TourService;

/**
 * Use this class to ask for Thrift Tour service network requests.
 * 
 */
public class TourTService extends AsyncTService<TourService.Client>
{

    public TourTService(String pMethodName, Object[] pMethodArgs)
    {
        super(pMethodName, pMethodArgs);
    }

    @Override
    public TourService.Client getClient()
    {
        // Targets package=everytrail&service=TourService on the configured Thrift URL.
        TProtocolService tProtocolService = new TProtocolService(TourService.class);
        return new TourService.Client(tProtocolService.getHttpProtocol());
    }
}
