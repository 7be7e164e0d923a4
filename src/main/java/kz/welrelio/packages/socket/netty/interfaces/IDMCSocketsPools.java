/*
 * Declares the setup step for pools; DMCSocketNettyServer calls it once on a freshly built
 * instance.
 */
package kz.welrelio.packages.socket.netty.interfaces;

public interface IDMCSocketsPools {
    void initializePools();
}
