/*
 * Keeps one lazily created pool object, built on DMCThreadsPoolCommon, plus a configuration value
 * and a log reference that callers set after get(). The instance is created under the class lock,
 * so threads that race on the first call all receive the same object.
 */
package kz.welrelio.packages.socket.netty;

import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolCommon;

public class DMCSocketNettyMessagePool extends DMCThreadsPoolCommon{

    //region ->Singleton
    private static DMCSocketNettyMessagePool ourInstance = null;

    public static DMCSocketNettyMessagePool get() {
        synchronized(DMCSocketNettyMessagePool.class) {
            if(ourInstance == null) {
                ourInstance = new DMCSocketNettyMessagePool();
            }
        }

        return ourInstance;
    }
    //endregion

    //region ->Variables
    private DMCEnumConfiguration enumPoolType = null;
    private DMCLog log = null;
    //endregion

    //region ->Set/Get
    public void setLog(DMCLog log){
        this.log = log;
    }
    public DMCEnumConfiguration getPoolType() {
        return enumPoolType;
    }
    /**
     * Returns the instance so the type can be set in the same expression as the lookup, as in
     * get().setPoolType(x).
     */
    public DMCSocketNettyMessagePool setPoolType(DMCEnumConfiguration enumPoolType) {
        this.enumPoolType = enumPoolType;
        return this;
    }
    //endregion

}
