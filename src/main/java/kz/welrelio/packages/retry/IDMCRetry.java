/*
 * Task that DMCRetry reruns until execute returns without throwing.
 */
package kz.welrelio.packages.retry;

public interface IDMCRetry {
    void execute() throws Exception;
}
