/*
 * Keeps a list of provided implementations for each API interface, sorted by descending tier, so
 * findBest is the head of the list and findAll returns a copy of it. provideAPI and revokeAPI
 * change a list under the apis lock and release it. They then call each listener registered for
 * that API under the separate listeners lock. A listener registered later gets no replay of
 * earlier provides.
 */
package com.dormelio.framework.imps;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

@Singleton
public class ImpsImpl implements Imps
{

    /**
     * Chooses which listener callback notifyListeners invokes.
     */
    private enum API
    {
        ADD, REMOVE
    }

    /**
     * Each list is ordered by descending getTier(); a list stays in the map, possibly empty, after
     * its last instance is revoked.
     */
    private Map<Class<? extends ImpsAPI>, LinkedList<? extends ImpsAPI>> apis = new HashMap<Class<? extends ImpsAPI>, LinkedList<? extends ImpsAPI>>();

    /**
     * Listener lists per API, kept free of duplicates as judged by equals.
     */
    private Map<Class<? extends ImpsAPI>, List<ImpsAvailableListener>> listeners = new HashMap<Class<? extends ImpsAPI>, List<ImpsAvailableListener>>();

    @Override
    public <T extends ImpsAPI> void addImpsAvailableListener(
            ImpsAvailableListener listener,
            Class<T> api)
    {
        // Null arguments are ignored without error.
        if (listener == null || api == null)
        {
            return;
        }
        synchronized (listeners)
        {
            if (!listeners.containsKey(api))
            {
                listeners.put(api, new LinkedList<ImpsAvailableListener>());
            }
            addListener(listeners.get(api), listener);
        }
    }

    private void addListener(
            List<ImpsAvailableListener> list,
            ImpsAvailableListener listener)
    {
        // Registering the same listener twice keeps one entry, so it is notified once per change.
        if (!list.contains(listener))
        {
            list.add(listener);
        }
    }

    @Override
    public <T extends ImpsAPI> List<T> findAll(Class<T> api)
    {
        // Returns a copy of the internal list, or null when nothing was ever provided for this API,
        // so callers can iterate it outside the lock.
        List reply;
        synchronized (apis)
        {
            reply = apis.get(api);
            if (reply != null)
            {
                reply = new LinkedList(reply);
            }
        }
        return reply;
    }

    @Override
    public <T extends ImpsAPI> T findBest(Class<T> api)
    {
        synchronized (apis)
        {
            if (apis.containsKey(api))
            {
                @SuppressWarnings("unchecked")
                LinkedList<T> apiContainer = (LinkedList<T>) apis.get(api);
                // A key can map to an empty list once every instance was revoked, hence this
                // second check.
                if (apiContainer != null && !apiContainer.isEmpty())
                {
                    return apiContainer.getFirst();
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
    }

    @Override
    public <T extends ImpsAPI> void provideAPI(Class<T> api, T instance)
    {
        if (api == null || instance == null)
        {
            return;
        }

        // Providing an instance already listed adds a second entry; each revokeAPI call removes
        // only one occurrence.
        synchronized (apis)
        {
            if (!apis.containsKey(api))
            {
                apis.put(api, new LinkedList<T>());
            }

            @SuppressWarnings("unchecked")
            LinkedList<T> list = (LinkedList<T>) apis.get(api);

            if (!list.isEmpty())
            {
                byte tier = instance.getTier();
                boolean done = false;

                // keep the list sorted by descending tier
                ListIterator<T> i = list.listIterator();
                // The new instance goes before the first entry with a strictly lower tier, so
                // equal tiers keep provide order. Example: tiers [48, 32, 16], providing 32 passes
                // 48 and 32, stops at 16 and yields [48, 32, 32, 16].
                while (i.hasNext())
                {
                    T test = i.next();
                    if (tier > test.getTier())
                    {
                        // Steps back over test so that add inserts before it.
                        i.previous();
                        i.add(instance);
                        done = true;
                        break;
                    }
                }

                // No lower tier was found, so the instance is the lowest and goes last.
                if (!done)
                {
                    list.addLast(instance);
                }
            }
            else
            {
                list.add(instance);
            }
        }
        // Runs after the apis lock is released.
        notifyListeners(api, instance, API.ADD);
    }

    @Override
    public <T extends ImpsAPI> void revokeAPI(Class<T> api, T instance)
    {
        if (api == null || instance == null)
        {
            return;
        }

        synchronized (apis)
        {
            @SuppressWarnings("unchecked")
            LinkedList<T> apiList = (LinkedList<T>) apis.get(api);
            if (apiList != null && apiList.contains(instance))
            {
                apiList.remove(instance);
            }
        }
        // Listeners are told removed even when the instance was not registered.
        notifyListeners(api, instance, API.REMOVE);
    }

    private <T extends ImpsAPI> void notifyListeners(Class<T> api,
            T instance,
            API notify)
    {
        synchronized (listeners)
        {
            List<ImpsAvailableListener> availListeners = listeners.get(api);
            if (availListeners == null || availListeners.isEmpty())
            {
                return;
            }

            // Iterating a copy lets a callback register another listener on this thread without
            // disturbing the loop; callbacks run while the listeners lock is held.
            for (ImpsAvailableListener listener : new LinkedList<ImpsAvailableListener>(availListeners))
            {
                if (notify.equals(API.ADD))
                {
                    listener.available(instance);
                }
                else
                {
                    listener.removed(instance);
                }
            }
        }

    }

}
