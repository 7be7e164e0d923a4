/*
 * Hands out thread pools by name from a concurrent map, and replaces any stored pool that reports
 * it has shut down. One shared container is reached through get(), which builds it lazily under a
 * class lock.
 */
package kz.welrelio.packages.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kz.welrelio.packages.threads.pools.DMCThreadsPool;

public class DMCThreadsPoolsContainer {

    private static DMCThreadsPoolsContainer ourInstance = null;
    private Map<String, DMCThreadsPool> pools = null;

    public DMCThreadsPoolsContainer() {

        pools = new ConcurrentHashMap<>();
    }

    public static DMCThreadsPoolsContainer get() {

        if (ourInstance == null) {
            synchronized (DMCThreadsPoolsContainer.class) {
                if (ourInstance == null) {
                    ourInstance = new DMCThreadsPoolsContainer();
                }
            }
        }
        return ourInstance;
    }

    /**
     * A missing name, or one whose pool reports isShutDown(), gets a new DMCThreadsPool that is
     * stored under that name before being returned.
     */
    public DMCThreadsPool getContainer(String name) {

        DMCThreadsPool _pool = pools.get(name);
        if (_pool != null) {
            if (_pool.isShutDown()) {
                _pool = new DMCThreadsPool();
                pools.put(name, _pool);
            }
        } else {
            _pool = new DMCThreadsPool();
            pools.put(name, _pool);
        }

        return _pool;
    }

    /**
     * Also true for a name whose stored pool has already shut down.
     */
    public boolean isExists(String name){

        return pools.containsKey(name);
    }
}
