/*
 * Holds one DMCThreadsPool per poolID and sends each job to the pool whose ID equals the job's
 * data source ID. That means createNewPool must have run for a data source before its jobs are
 * added. await and shutDown go through every pool in turn, and a set of work IDs records the
 * accepted jobs.
 */
package kz.welrelio.packages.threads.pools;

import java.util.HashSet;
import java.util.Optional;

import kz.welrelio.packages.interfaces.IDMCThreadPools;
import kz.welrelio.packages.interfaces.IDMCWork;

public class DMCThreadsPoolsDownload implements IDMCThreadPools {

    private static DMCThreadsPoolsDownload ourInstance = null;
    private final HashSet<DMCThreadsPool> poolList = new HashSet<>();
    /**
     * Only jobs that found a matching pool are recorded here.
     */
    protected HashSet<Integer> jobList = new HashSet<>();

    public static DMCThreadsPoolsDownload get() {

        if (ourInstance == null) {

            synchronized (DMCThreadsPoolsDownload.class) {

                if (ourInstance == null) {
                    ourInstance = new DMCThreadsPoolsDownload();
                }
            }
        }

        return ourInstance;
    }

    @Override
    public DMCThreadsPoolsDownload createNewPool(int poolID, int poolSize) {

        // Pools are found by scanning for getPoolID. A second call with ID 5 and size 8 therefore
        // resizes pool 5 to 8 instead of adding another pool.
        if (poolList.stream().noneMatch(p -> p.getPoolID() == poolID)) {

            DMCThreadsPool newPool = new DMCThreadsPool().setPoolID(poolID).setPoolSize(poolSize);
            poolList.add(newPool);

        } else setThreadCount(poolID, poolSize);

        return this;
    }

    public DMCThreadsPoolsDownload addToPool(Runnable thread) {

        // A job whose data source ID has no pool is dropped without error, and its work ID is not
        // recorded.
        Optional<DMCThreadsPool> entry = poolList.stream().filter(p -> p.getPoolID() == ((IDMCWork) thread).getIdDataSource()).findFirst();
        if (entry.isPresent()) {
            jobList.add(((IDMCWork) thread).getIdWork());
            entry.get().addToPool(thread);
        }

        return this;
    }

    private void setThreadCount(int dataSourceID, int threadCount) {

        Optional<DMCThreadsPool> entry = poolList.stream().filter(p -> p.getPoolID() == dataSourceID).findFirst();
        if (entry.isPresent())
            entry.get().setPoolSize(threadCount);
    }

    public DMCThreadsPoolsDownload await() {

        poolList.forEach(i -> {

            try {
                // An interrupt is printed and the loop moves on to the next pool, so the method
                // returns once every pool has been tried.
                i.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        return this;
    }

    public DMCThreadsPoolsDownload shutDown() {

        poolList.forEach(i -> {

            try {
                // Shut-down pools stay in poolList, so later jobs for their data source still go
                // to them.
                i.shutDown();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        return this;
    }

    @Override
    public boolean isContainsWork(int workID) {
        return jobList.contains(workID);
    }

    @Override
    public void removeWork(int workID) {
        // Only forgets the ID; any job already handed to a pool keeps running.
        jobList.remove(workID);
    }

}
