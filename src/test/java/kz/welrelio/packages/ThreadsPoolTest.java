/*
 * Exercises the platform's thread pools: a pool used without a size, a pool given a size after its
 * first task, the shared pool after it was shut down, and the container of pools by name. Each
 * test either counts finished tasks with an AtomicInteger after shutDownAndWait, or waits on a
 * CountDownLatch for at most 10 seconds, so a task that never runs fails the test instead of
 * hanging it.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kz.welrelio.packages.threads.DMCThreadsPoolsContainer;
import kz.welrelio.packages.threads.pools.DMCThreadsPool;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolCommon;

/** Пулы потоков */
class ThreadsPoolTest {

    @Test
    void unsizedPoolRunsTasks() throws Exception {
        // Five tasks added with no size ever set must all have run once shutDownAndWait returns.
        AtomicInteger done = new AtomicInteger();
        DMCThreadsPoolCommon pool = new DMCThreadsPoolCommon();
        for (int i = 0; i < 5; i++) {
            pool.addToPool(done::incrementAndGet);
        }
        pool.shutDownAndWait();
        assertEquals(5, done.get());
        assertTrue(pool.isShutDown());
    }

    @Test
    void poolStartedByAddToPoolQueuesTasksAfterSetPoolSize() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger done = new AtomicInteger();
        DMCThreadsPoolCommon pool = new DMCThreadsPoolCommon();
        // This first task starts the pool before any size is set, so setPoolSize below acts on a
        // pool already in use.
        pool.addToPool(done::incrementAndGet);
        pool.setPoolSize(1);
        for (int i = 0; i < 3; i++) {
            // Each of these three blocks on the latch, so on a pool of size 1 they have to wait in
            // the queue; the total of 4 is the first task plus these three.
            pool.addToPool(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                done.incrementAndGet();
            });
        }
        release.countDown();
        pool.shutDownAndWait();
        assertEquals(4, done.get());
    }

    @Test
    void sharedPoolIsRenewedAfterShutdown() throws Exception {
        // Sizes and then stops the shared pool; get() afterwards has to hand out a pool that still
        // runs tasks.
        DMCThreadsPoolCommon.get().setPoolSize(2);
        DMCThreadsPoolCommon.get().shutDownAndWait();

        CountDownLatch ran = new CountDownLatch(1);
        DMCThreadsPoolCommon.get().addToPool(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    void containerGivesOnePoolPerNameAndReplacesAStoppedOne() throws Exception {
        DMCThreadsPool sql = DMCThreadsPoolsContainer.get().getContainer("sql").setPoolSize(2);
        // The same name gives the same instance and another name a different one; once "sql" is
        // stopped, its name has to give a new working pool.
        assertSame(sql, DMCThreadsPoolsContainer.get().getContainer("sql"));
        assertNotSame(sql, DMCThreadsPoolsContainer.get().getContainer("email"));

        sql.shutDownAndWait();
        DMCThreadsPool renewed = DMCThreadsPoolsContainer.get().getContainer("sql");
        assertNotSame(sql, renewed);
        CountDownLatch ran = new CountDownLatch(1);
        renewed.addToPool(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
}
