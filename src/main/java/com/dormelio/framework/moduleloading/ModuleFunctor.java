/*
 * Operation applied to one module at a time by the container.
 */
package com.dormelio.framework.moduleloading;

public interface ModuleFunctor<T extends Module>
{

    public void execute(T instance);

}
