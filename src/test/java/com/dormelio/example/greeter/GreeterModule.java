/*
 * Greets with the word that GreeterGuiceBindings binds under the name "greeting". Between start
 * and stop it is available to other modules through Imps as a basic-tier Greeter.
 */
package com.dormelio.example.greeter;

import com.dormelio.example.Greeter;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.moduleloading.Module;
import com.google.inject.Inject;
import com.google.inject.name.Named;

/**
 * Provides itself as the Greeter on start and revokes it on stop.
 */
public class GreeterModule implements Module, Greeter
{
    private final Imps imps;

    private final String greeting;

    @Inject
    public GreeterModule(Imps imps, @Named("greeting") String greeting)
    {
        this.imps = imps;
        this.greeting = greeting;
    }

    @Override
    public String greet(String name)
    {
        // With the bound "Hello", greet("visitor") returns "Hello, visitor".
        return greeting + ", " + name;
    }

    @Override
    public String getProvider()
    {
        return "GreeterModule";
    }

    @Override
    public byte getTier()
    {
        // Basic tier: ImpsImplTest shows that a full-tier provider of the same API would win
        // findBest over this one.
        return IMPS_TIER_BASIC;
    }

    @Override
    public void start()
    {
        imps.provideAPI(Greeter.class, this);
    }

    @Override
    public void attach()
    {
    }

    @Override
    public void detach()
    {
    }

    @Override
    public void stop()
    {
        // Revokes the same class and instance that start provided, so after stop findBest no
        // longer returns this module.
        imps.revokeAPI(Greeter.class, this);
    }
}
