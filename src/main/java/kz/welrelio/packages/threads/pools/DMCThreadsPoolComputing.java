/*
 * Single shared computing pool that runs jobs through the inherited pool and keeps a set of their
 * work IDs, so callers can ask whether a work is present and remove it. get() creates the instance
 * lazily under a class lock. createNewPool returns null here.
 */
package kz.welrelio.packages.threads.pools;

import java.util.HashSet;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.interfaces.IDMCThreadPools;
import kz.welrelio.packages.interfaces.IDMCWork;

public class DMCThreadsPoolComputing extends DMCThreadsPool implements IDMCThreadPools {

    private static DMCThreadsPoolComputing ourInstance = null;
    /**
     * Being a set, it stores a repeated work ID once, so one removeWork call clears every job that
     * used that ID.
     */
    private HashSet<Integer> jobList = new HashSet<>();

    public static DMCThreadsPoolComputing get() {

        if (ourInstance == null) {

            synchronized (DMCThreadsPoolComputing.class) {

                if (ourInstance == null) {
                    ourInstance = new DMCThreadsPoolComputing();
                }
            }
        }

        return ourInstance;
    }

    @Override
    public <T> T createNewPool(int poolID, int poolSize) {
        return null;
    }

    @Override
    public DMCThreadsPoolComputing addToPool(Runnable thread) {

        // Every submitted Runnable must implement IDMCWork, or the cast throws ClassCastException
        // before anything reaches the pool. The ID is recorded before the job is handed to the
        // parent pool.
        jobList.add(((IDMCWork) thread).getIdWork());
        super.addToPool(thread);
        return this;
    }

    @Override
    public void removeWork(int workID) {

        // Prints each step in colour: whether the ID was found, whether the removal succeeded, and
        // a re-check that it is gone. An unknown ID is only reported and nothing changes.
        if (jobList.contains(workID)) {
            System.out.println(DMCConsoleColors.colorGreenText("Идентификатор: " + workID + " найден в списке работающих идентификаторов"));
            if (jobList.remove(workID)) {
                System.out.println(DMCConsoleColors.colorGreenText("Идентификатор: " + workID + " удален"));
            } else {
                System.out.println(DMCConsoleColors.colorRedText("Ошибка удаления идентификатора: " + workID));
            }

            if (jobList.contains(workID)) {
                System.out.println(DMCConsoleColors.colorRedText("Проверка: Идентификатор " + workID + "не удален"));
            } else {
                System.out.println(DMCConsoleColors.colorGreenText("Проверка: Идентификатор " + workID + " удален"));
            }

        } else {
            System.out.println(DMCConsoleColors.colorGreenText("Идентификатор: " + workID + " не найден в списке идентификаторов"));
        }
    }

    /**
     * Counts distinct tracked work IDs, not threads or queued jobs.
     */
    public int getSize() {

        return jobList.size();
    }

    @Override
    public boolean isContainsWork(int jobIdWork) {

        return jobList.contains(jobIdWork);
    }
}
