/*
 * Async Thrift request to the CityGuide service; the base class invokes the named method with the
 * given arguments on the client built here.
 */
package com.fendario.android.lib.common.services.thrift;

import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;

/**
 * Use this class to ask for Thrift CityGuide service network requests.
 * 
 */
public class CityGuideTService extends AsyncTService<CityGuideService.Client>
{

    public CityGuideTService(String pMethodName, Object[] pMethodArgs)
    {
        super(pMethodName, pMethodArgs);
    }

    @Override
    public CityGuideService.Client getClient()
    {
        // Requests go to the configured Thrift URL with
        // package=everytrail&service=CityGuideService.
        TProtocolService tProtocolService = new TProtocolService(CityGuideService.class);
        return new CityGuideService.Client(tProtocolService.getHttpProtocol());
    }
}
