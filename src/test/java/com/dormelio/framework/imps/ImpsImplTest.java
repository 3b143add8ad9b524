/*
 * Tests Imps, where implementations of an ImpsAPI are provided, found and revoked, using a small
 * stub with a fixed provider name and tier. The first test checks ranking by tier and by the order
 * of providing. The second checks that listeners hear both provide and revoke.
 */
package com.dormelio.framework.imps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.inject.Guice;
import com.google.inject.Injector;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImpsImplTest
{
    private Injector injector = Guice.createInjector();

    private Imps imps = injector.getInstance(Imps.class);

    /**
     * A stub whose getProvider and getTier return only what the constructor was given.
     */
    private static class Api implements ImpsAPI
    {
        private String provider;

        private byte tier;

        Api(String provider, byte tier)
        {
            this.provider = provider;
            this.tier = tier;
        }

        @Override
        public String getProvider()
        {
            return provider;
        }

        @Override
        public byte getTier()
        {
            return tier;
        }
    }

    @Test
    public void sharedRegistryFindsTheHighestTierAndTheEarliestOfEqualTiers()
    {
        Api basic = new Api("basic", ImpsAPI.IMPS_TIER_BASIC);
        Api full = new Api("full", ImpsAPI.IMPS_TIER_FULL);
        Api laterBasic = new Api("later basic", ImpsAPI.IMPS_TIER_BASIC);
        // Gets Imps from the injector again rather than using the field, so the test passes only
        // if that injector hands out one shared Imps.
        injector.getInstance(Imps.class).provideAPI(ImpsAPI.class, basic);
        imps.provideAPI(ImpsAPI.class, full);
        imps.provideAPI(ImpsAPI.class, laterBasic);
        // full outranks the two basic instances, although it was provided second.
        assertSame(full, imps.findBest(ImpsAPI.class));
        List<ImpsAPI> all = imps.findAll(ImpsAPI.class);
        // findAll orders by tier first, then by the order of providing within a tier: full, then
        // basic and laterBasic as provided.
        assertEquals(Arrays.asList(full, basic, laterBasic), all);

        imps.revokeAPI(ImpsAPI.class, full);
        // With full revoked, basic beats laterBasic only because it was provided earlier.
        assertSame(basic, imps.findBest(ImpsAPI.class));
        // what findAll gave is not changed by a later revoke
        assertEquals(Arrays.asList(full, basic, laterBasic), all);
    }

    @Test
    public void tellsListenersOfProvideAndRevoke()
    {
        List<String> heard = new ArrayList<String>();
        // The listener is registered for ImpsAPI.class and hears each instance provided or revoked
        // under that class.
        imps.addImpsAvailableListener(new ImpsAvailableListener<ImpsAPI>()
        {
            @Override
            public void available(ImpsAPI instance)
            {
                heard.add("available " + instance.getProvider());
            }

            @Override
            public void removed(ImpsAPI instance)
            {
                heard.add("removed " + instance.getProvider());
            }
        }, ImpsAPI.class);
        Api fallback = new Api("fallback", ImpsAPI.IMPS_TIER_FALLBACK);
        imps.provideAPI(ImpsAPI.class, fallback);
        imps.revokeAPI(ImpsAPI.class, fallback);
        assertEquals(Arrays.asList("available fallback", "removed fallback"), heard);
        // Revoking right after providing leaves no instance, so findBest returns null rather than
        // throwing.
        assertNull(imps.findBest(ImpsAPI.class));
    }
}
