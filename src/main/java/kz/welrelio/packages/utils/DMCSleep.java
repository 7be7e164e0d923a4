/*
 * Second-granularity waiting built from 1 ms Thread.sleep polls against the wall clock. One
 * variant can be cut short by a static volatile flag, which another thread sets through the shared
 * instance. Because the flag is volatile, the sleeping thread sees the change on its next poll.
 */
package kz.welrelio.packages.utils;

public class DMCSleep {
    private static DMCSleep ourInstance = null;

    private static volatile boolean isBreakSleep = false;

    public static DMCSleep get() {
        if (ourInstance == null) {
            synchronized (DMCSleep.class) {
                ourInstance = new DMCSleep();
            }
        }

        return ourInstance;
    }

    public static boolean isIsBreakSleep() {
        return isBreakSleep;
    }

    public void setBreakSleep(boolean breakSleep) {
        isBreakSleep = breakSleep;
    }

    /**
     * The do-while sleeps at least once, so sleep(0) still takes about 1 ms. Otherwise it returns
     * once seconds*1000 ms of wall-clock time have passed.
     */
    public void sleep(long seconds) throws InterruptedException {
        long _start = System.currentTimeMillis();
        long _end = 0L;

        do {
            Thread.sleep(1);
            _end = System.currentTimeMillis();
        } while ((_end - _start) < seconds * 1000);
    }

    /**
     * Ends at the timeout or as soon as isBreakSleep is true. The flag is never cleared here, so
     * while it stays true each call returns after one poll.
     */
    public void breakSleep(long seconds) throws InterruptedException {
        long _start = System.currentTimeMillis();
        long _end = 0L;

        do {
            Thread.sleep(1);
            _end = System.currentTimeMillis();
        } while ((_end - _start) < seconds * 1000 && !isBreakSleep);
    }
}
