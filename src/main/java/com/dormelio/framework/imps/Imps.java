/*
 * Registry contract mapping an API type to its provided implementations, with best and all lookups
 * and change listeners; Guice binds ImpsImpl by default.
 */
package com.dormelio.framework.imps;

import com.google.inject.ImplementedBy;

import java.util.List;

@ImplementedBy(ImpsImpl.class)
public interface Imps
{

    <T extends ImpsAPI> T findBest(Class<T> api);

    <T extends ImpsAPI> List<T> findAll(Class<T> api);

    <T extends ImpsAPI> void addImpsAvailableListener(
            ImpsAvailableListener listener,
            Class<T> api);

    <T extends ImpsAPI> void provideAPI(Class<T> api, T instance);

    <T extends ImpsAPI> void revokeAPI(Class<T> api, T instance);

}
