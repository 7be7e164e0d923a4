package kz.welrelio.packages.interfaces;

import java.io.IOException;

public interface IDMCScheduler {
    /* check flag file */
    public boolean readyToStart();

    /* sent statuses process */
    public void startController() throws IOException;

    /* Convert int to Hex string */
    public String genarateHexConfiguration(int value);
}
