/*
 * Package-private pairing of a state name with the module functor run under it.
 */
package com.dormelio.framework.moduleloading;

class StateFunctorPair<T extends Module>
{
    String stateName;

    ModuleFunctor<T> functor;

    StateFunctorPair(String name, ModuleFunctor<T> f)
    {
        this.stateName = name;
        this.functor = f;
    }
}
