/*
 * Async Thrift request to the InsideInformation service; its inherited run() calls the named
 * method by reflection on the client returned here.
 */
package com.fendario.android.lib.common.services.thrift;

import com.fendario.android.lib.common.services.thrift.gen.InsideInformation;

/**
 * Use this class to ask for Thrift InsideInformation service network requests.
 * 
 */
public class InsideInformationTService extends AsyncTService<InsideInformation.Client>
{

    public InsideInformationTService(String pMethodName, Object[] pMethodArgs)
    {
        super(pMethodName, pMethodArgs);
    }

    @Override
    public InsideInformation.Client getClient()
    {
        // The simple class name picks the endpoint: the configured Thrift URL plus
        // package=everytrail&service=InsideInformation.
        TProtocolService tProtocolService = new TProtocolService(InsideInformation.class);
        return new InsideInformation.Client(tProtocolService.getHttpProtocol());
    }
}
