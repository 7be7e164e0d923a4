/*
 * Base for per-message work units: a subclass implements dataHandler, and run() calls it with the
 * context and text given to the constructor. A failed run puts this same object back on the error
 * pool, so each retry reuses the counter and flag of that instance instead of starting fresh.
 */
package kz.welrelio.packages.socket.netty.server.abstracts;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;

import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.threads.DMCThreadsPoolsContainer;
import kz.welrelio.packages.threads.pools.DMCThreadsPool;
import kz.welrelio.packages.utils.DMCSleep;

public abstract class DMCAbstractServerDataHandler implements Runnable {

    protected final int TRY_COUNT = 50;
    protected DMCLog log = null;
    protected DMCSleep sleep = new DMCSleep();
    protected int currentTryCount = 0;
    protected boolean isErrorExecute = false;
    private ChannelHandlerContext ctx = null;
    private String serverData = null;
    /**
     * Resolved from DMCThreadsPoolsContainer by name when each instance is created.
     */
    private DMCThreadsPool errorPool = DMCThreadsPoolsContainer.get().getContainer("socket-server-pool-handler-error");

    public DMCAbstractServerDataHandler(ChannelHandlerContext ctx, String serverData) {
        this.ctx = ctx;
        this.serverData = serverData;
    }

    public DMCAbstractServerDataHandler setLog(DMCLog log) {
        this.log = log;
        return this;
    }

    protected abstract void dataHandler(ChannelHandlerContext ctx, String serverData) throws Exception;

    @Override
    public void run() {
        try {
            this.dataHandler(ctx, serverData);
            isErrorExecute = false;
        } catch (Exception e) {
            isErrorExecute = true;
            currentTryCount++;
            log("Попытка перезапусскаа: " + currentTryCount);
            // With TRY_COUNT at 50, failures 1 to 50 each queue another run and failure 51 stops,
            // so dataHandler executes at most 51 times.
            if (currentTryCount <= TRY_COUNT) {
                errorPool.addToPool(this::run);
            } else {
                log("Исчерпан лимит попыток обработки данных...");
            }
        }
    }

    /**
     * Falls back to standard output when no log was set and swallows exceptions from logging, so a
     * logging failure does not disturb the retry path in run().
     */
    protected void log(String text) {
        try {
            if (this.log != null) {
                this.log.addLog(text);
            } else {
                System.out.println(text);
            }
        } catch (Exception ignored) {
        }
    }

    protected void closeLog() throws IOException {
        if (this.log != null) {
            this.log.closeLogFile();
        }
    }
}
