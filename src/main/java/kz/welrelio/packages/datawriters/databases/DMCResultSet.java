/*
 * Keeps the result set that the database writers read, wrapped in a WeakReference, behind a lazily
 * created shared instance.
 */
package kz.welrelio.packages.datawriters.databases;

import java.lang.ref.WeakReference;
import java.sql.ResultSet;

public class DMCResultSet {
    private static DMCResultSet ourInstance = null;
    /**
     * Null until setResultSet has been called, so getResultSet returns null before then.
     */
    private WeakReference<ResultSet> referenceResultSet = null;

    public static DMCResultSet get() {
        if (ourInstance==null) {
            ourInstance=new DMCResultSet();
        }
        return ourInstance;
    }

    public WeakReference<ResultSet> getResultSet() {
        return referenceResultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        // Each call replaces the wrapper; a WeakReference alone does not keep the ResultSet
        // reachable.
        referenceResultSet = new WeakReference<>(resultSet);
    }
}
