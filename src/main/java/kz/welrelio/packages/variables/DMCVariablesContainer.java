/*
 * Process-wide name-to-value store backed by a ConcurrentHashMap. That map rejects null values, so
 * a private sentinel object stands in for null on write and is turned back into null on read.
 */
package kz.welrelio.packages.variables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DMCVariablesContainer {

    private static DMCVariablesContainer ourInstance = null;
    private final Object nullVal = new Object();

    private Map<String, Object> container = null;

    public DMCVariablesContainer() {
        this.container = new ConcurrentHashMap<>();
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static DMCVariablesContainer get() {
        if (ourInstance == null) {
            synchronized (DMCVariablesContainer.class) {
                if (ourInstance == null) {
                    ourInstance = new DMCVariablesContainer();
                }
            }
        }

        return ourInstance;
    }

    public DMCVariablesContainer setVariable(String name, Object val) {
        this.container.put(name, val == null ? nullVal : val);
        return this;
    }
    
    /**
     * Returns null both for a name that was never set and for one explicitly set to null, so the
     * two cases cannot be told apart.
     */
    public Object getVariable(String name) {
        Object _val = container.get(name);
        return _val == nullVal ? null : _val;
    }
}
