package com.dormelio.example.greeter;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * Found by its name beside GreeterModule; the container makes GreeterModule in a child injector
 * of these bindings.
 */
public class GreeterGuiceBindings extends AbstractModule
{

    @Override
    protected void configure()
    {
        bindConstant().annotatedWith(Names.named("greeting")).to("Hello");
    }

}
