/*
 * Async Thrift request to the TripAdvisor service; the base class runs the named method with its
 * arguments on this client.
 */
package com.fendario.android.lib.common.services.thrift;

import com.fendario.android.lib.common.services.thrift.gen.TripAdvisor;

/**
 * Use this class to ask for Thrift TripAdvisor service network requests.
 * 
 */
public class TripAdvisorTService extends AsyncTService<TripAdvisor.Client>
{

    public TripAdvisorTService(String pMethodName, Object[] pMethodArgs)
    {
        super(pMethodName, pMethodArgs);
    }

    @Override
    public TripAdvisor.Client getClient()
    {
        // TripAdvisor is the one simple name mapped to package=tripadvisor, so requests carry
        // service=TripAdvisor.
        TProtocolService tProtocolService = new TProtocolService(TripAdvisor.class);
        return new TripAdvisor.Client(tProtocolService.getHttpProtocol());
    }
}
