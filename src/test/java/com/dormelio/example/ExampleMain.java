/*
 * Runs the library from end to end. It builds the container from a plain Guice injector and prints
 * each state change and progress event. It loads the modules that the example.properties resource
 * lists, prints the class of each one, then unloads them.
 */
package com.dormelio.example;

import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

/**
 * The library's caller: it loads the modules that example.properties lists, then unloads them.
 */
public class ExampleMain
{

    public static void main(String[] args)
    {
        Injector injector = Guice.createInjector();
        // The anonymous Key subclass keeps the generic type argument Module, which a plain Class
        // literal cannot carry.
        ModuleContainer<Module> container = injector.getInstance(new Key<ModuleContainer<Module>>() {});
        // Listeners are added before loading so that they hear every step from the first state on.
        container.addStateListener(state -> System.out.println("State " + state));
        container.addProgressListener(event -> System.out.println(event));

        ClassPathModuleLocator<Module> locator = new ClassPathModuleLocator<Module>();
        locator.appendPropertiesLocation("example.properties");

        container.loadModules(locator);
        // The container is iterable over the modules it holds, so this loop sees only the modules
        // that loaded.
        for (Module module : container)
        {
            System.out.println("Loaded " + module.getClass().getSimpleName());
        }
        container.unloadModules();
    }

}
