/*
 * Declares thread pools registered by integer work id: create, check and remove.
 */
package kz.welrelio.packages.interfaces;

public interface IDMCThreadPools {
    public <T> T createNewPool(int IdWork, int size);
    boolean isContainsWork(int IdWork);
    public void removeWork(int IdWork);
}
