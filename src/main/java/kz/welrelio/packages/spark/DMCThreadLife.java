/*
 * Runnable that busy-loops in run while its private isTerminate flag stays false.
 */
package kz.welrelio.packages.spark;

public class DMCThreadLife implements Runnable {
    private boolean isTerminate = false;
    @Override
    public void run() {
        while (!isTerminate) {
        }
    }
}
