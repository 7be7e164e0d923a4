package kz.welrelio.packages.interfaces;

import java.util.concurrent.ExecutorService;

/**
 * Management of one thread pool.
 */
public interface IDMCThreadPoolManagement {
    /* Pool size */
    public int getPoolSize();

    /* Number of threads that are actively executing tasks */
    public int getActiveTaskCount();

    /* The approximate total number of tasks that have been completed by all threads in the pool */
    public long getCompletedTaskCount();

    /* The approximate total number of tasks that are queued for execution, but not yet begun execution */
    public int getQueueTaskCount();

    /* Returns value if shutdown pool threads */
    public boolean isShutDown();

    /* set pools size */
    public <T> T setPoolSize(int pSize);

    /* create pool executor */
    public <T> T setExecutorService(ExecutorService executorService);

    /* shutdown threads pool */
    public <T> T shutDown() throws InterruptedException;

    /* awaitTermination */
    public <T> T await() throws InterruptedException;

    /* shutdown and await terminations */
    public <T> T shutDownAndWait() throws InterruptedException;

    /* add thread to pool */
    public <T> T addToPool(Runnable thread);
}
