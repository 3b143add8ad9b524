/*
 * Callback told when an API implementation is provided or revoked.
 */
package com.dormelio.framework.imps;

public interface ImpsAvailableListener<T extends ImpsAPI>
{

    public abstract void available(T instance);

    public abstract void removed(T instance);

}
