/*
 * Uses a Greeter that another module provides, depending on nothing but Imps, and reaches it at
 * attach rather than at start.
 */
package com.dormelio.example.visitor.impl;

import com.dormelio.example.Greeter;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.moduleloading.Module;
import com.google.inject.Inject;

/**
 * Found only through the subpackage "impl"; looks up the best Greeter when it attaches.
 */
public class VisitorModule implements Module
{
    private final Imps imps;

    @Inject
    public VisitorModule(Imps imps)
    {
        this.imps = imps;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void attach()
    {
        // Looked up at attach because every module starts before any attaches, so a greeter's
        // start has already provided it. findBest returns null when nothing is provided.
        Greeter greeter = imps.findBest(Greeter.class);
        System.out.println("Visitor asked " + greeter.getProvider() + ": " + greeter.greet("visitor"));
    }

    @Override
    public void detach()
    {
    }

    @Override
    public void stop()
    {
    }
}
