/*
 * Holds one process-wide ThreadPoolExecutor behind a singleton and creates it on first use.
 * addToPool builds a pool that starts a thread per task, and setPoolSize builds or resizes a fixed
 * pool. After a shutdown, get() returns a new instance, and addToPool and setPoolSize build a new
 * executor, so work can be submitted again. The counters report 0 while no executor exists.
 */
package kz.welrelio.packages.threads.pools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kz.welrelio.packages.interfaces.IDMCThreadPoolManagement;

/**
 * Общий пул потоков. Без заданного размера работает как кэширующий пул.
 */
public class DMCThreadsPoolCommon implements IDMCThreadPoolManagement {

    private static DMCThreadsPoolCommon ourInstance = null;
    private ThreadPoolExecutor executorService = null;

    /**
     * The lock is taken on every call, so two threads cannot both replace a shut-down instance.
     */
    public static DMCThreadsPoolCommon get() {
        synchronized (DMCThreadsPoolCommon.class) {
            // после остановки общего пула выдается новый рабочий пул
            if (ourInstance == null || ourInstance.isShutDown()) {
                ourInstance = new DMCThreadsPoolCommon();
            }
        }
        return ourInstance;
    }

    @Override
    public int getPoolSize() {
        return executorService == null ? 0 : executorService.getPoolSize();
    }

    @Override
    public int getActiveTaskCount() {
        return executorService == null ? 0 : executorService.getActiveCount();
    }

    @Override
    public long getCompletedTaskCount() {
        return executorService == null ? 0 : executorService.getCompletedTaskCount();
    }

    @Override
    public int getQueueTaskCount() {
        return executorService == null ? 0 : executorService.getQueue().size();
    }

    @Override
    public boolean isShutDown() {
        return executorService != null && executorService.isShutdown();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T setPoolSize(int pSize) {
        if (executorService == null || executorService.isShutdown()) {
            // New fixed pool: core size equals maximum, idle threads are kept, and the unbounded
            // queue makes extra tasks wait.
            executorService = new ThreadPoolExecutor(pSize, pSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        } else if (pSize > executorService.getMaximumPoolSize()) {
            executorService.setMaximumPoolSize(pSize);
            executorService.setCorePoolSize(pSize);
        } else {
            executorService.setCorePoolSize(pSize);
            executorService.setMaximumPoolSize(pSize);
        }
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T setExecutorService(ExecutorService executorService) {
        // Only a ThreadPoolExecutor is accepted; any other ExecutorService fails the cast.
        this.executorService = (ThreadPoolExecutor) executorService;
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T shutDown() throws InterruptedException {
        if (executorService != null) {
            // Stops new submissions, while queued and running tasks still finish.
            executorService.shutdown();
        }
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T await() throws InterruptedException {
        if (executorService != null) {
            // Waits with no practical limit, so call it after shutDown or it returns only when
            // interrupted.
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }
        return (T) this;
    }

    @Override
    public <T> T shutDownAndWait() throws InterruptedException {
        shutDown();
        return await();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T addToPool(Runnable thread) {
        // With a core size of Integer.MAX_VALUE, each new task gets its own thread, and idle
        // threads end after 60 s because core time-out is enabled.
        if (executorService == null || executorService.isShutdown()) {
            // без ограничения потоков, как кэшируемый пул, но с очередью: после setPoolSize задачи ждут, а не отклоняются
            executorService = new ThreadPoolExecutor(Integer.MAX_VALUE, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            executorService.allowCoreThreadTimeOut(true);
        }
        executorService.execute(thread);
        return (T) this;
    }
}
