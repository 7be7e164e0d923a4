/*
 * Pool identified by an integer poolID, which defaults to -1, with its running behaviour inherited
 * from DMCThreadsPoolCommon.
 */
package kz.welrelio.packages.threads.pools;

public class DMCThreadsPool extends DMCThreadsPoolCommon {

    private int poolID = -1;

    public int getPoolID() {
        return poolID;
    }

    public DMCThreadsPool setPoolID(int poolID) {
        this.poolID = poolID;
        return this;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so ID 3 gives 12.
        return Integer.hashCode(poolID) * 4;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof DMCThreadsPool)) {
            return false;
        }
        final DMCThreadsPool executorService = (DMCThreadsPool) obj;
        // Equality rests only on the hash codes, so two pools with the same poolID count as equal
        // in hash-based sets.
        if (executorService.hashCode() == this.hashCode()) {
            return true;
        }
        return false;
    }
}
