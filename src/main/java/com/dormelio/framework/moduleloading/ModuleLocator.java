/*
 * Supplies module classes to load and accepts names of modules not loaded.
 */
package com.dormelio.framework.moduleloading;

import java.util.List;

public interface ModuleLocator<T extends Module>
{

    public List<Class<T>> locateModuleClasses();

    public void noteNotloadedModules(String[] notLoadedModules);

}
