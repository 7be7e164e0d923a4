/*
 * Base for controllers that run an endless loop. Each pass reloads configuration and then hands
 * control to the subclass through setInitialStatus and startController. Reloading prints the
 * current parameters, calls createJsonObject, reads database.conf and paths.conf, applies them and
 * creates result sets, and sets the email logo and background. Any exception is printed and the
 * loop starts over from the configuration step. setControllerType picks a matching hash and thread
 * pool pair for download or computing work, and most other protected methods delegate to that
 * pair. It must therefore be called before them; otherwise hash, pool or poolManagement is still
 * null.
 */
package kz.welrelio.packages.controllers;

import java.sql.ResultSet;

import kz.welrelio.packages.configuration.DMCConfigFile;
import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.email.DMCSocketEmail;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.hash.DMCDownloadHash;
import kz.welrelio.packages.hash.DMCSchedulerHash;
import kz.welrelio.packages.interfaces.IDMCHash;
import kz.welrelio.packages.interfaces.IDMCThreadPoolManagement;
import kz.welrelio.packages.interfaces.IDMCThreadPools;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolComputing;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolsDownload;

public abstract class DMCAbstractController {
    private IDMCHash hash = null;
    private IDMCThreadPools pool = null;
    private IDMCThreadPoolManagement poolManagement = null;
    private ResultSet resultSet = null;
    /**
     * Flag that subclasses set and read through setError and isError.
     */
    private boolean error = false;

    protected boolean isError() {
        return error;
    }

    protected DMCAbstractController setError(boolean error) {
        this.error = error;
        return this;
    }

    /**
     * Only CONTROLLER_DOWNLOAD and CONTROLLER_COMPUTING assign anything; any other value leaves
     * the previous hash and pools in place.
     */
    protected DMCAbstractController setControllerType(DMCEnumConfiguration controllerType) {
        switch (controllerType) {
            case CONTROLLER_DOWNLOAD:
                hash = new DMCDownloadHash();
                pool = DMCThreadsPoolsDownload.get();
                // The same download pool singleton serves both as the pool and, through the cast,
                // as its management interface.
                poolManagement = (IDMCThreadPoolManagement)DMCThreadsPoolsDownload.get();
                break;
            case CONTROLLER_COMPUTING:
                hash = new DMCSchedulerHash();
                pool = DMCThreadsPoolComputing.get();
                poolManagement = DMCThreadsPoolComputing.get();
                break;
        }
        return this;
    }

    /**
     * The result set goes only to the current hash.
     */
    protected DMCAbstractController setResultSet(ResultSet resultSet) {
        hash.setResultSet(resultSet);
        return this;
    }

    protected DMCParameters getParameters(){
        return hash.getParameters();
    }

    protected DMCAbstractController setParameters() throws Exception {
        hash.setParameters();
        return this;
    }

    protected DMCAbstractController createNewPool(int poolID, int poolSize) {
        pool.createNewPool(poolID, poolSize);
        return this;
    }

    protected IDMCThreadPoolManagement management() {
        return poolManagement;
    }

    protected String getRunCommand() throws Exception {
        return hash.generateRun();
    }

    private void connectToConfig() throws Exception {
        System.out.println("------------------Начальные параметры--------------------------------------------");
        // Printed before createJsonObject and the configuration load below run.
        System.out.println(DMCParameters.get().getJsonString());
        System.out.println("---------------------------------------------------------------------------------");

        System.out.println("Соединение с конфигурационной базой данных...");

        DMCParameters.get().createJsonObject();
        // The paths are relative to the working directory, e.g. user.dir "/opt/app/bin" gives
        // "/opt/app/bin/../../configuration/database.conf". Both files are read into the same
        // DMCConfigFile before getConfig is taken.
        DMCConfiguration.get()
                .setConfig(DMCConfigFile.get()
                        .readConfigFile(System.getProperty("user.dir") +
                                                        "/../../" + "configuration/database.conf")
                        .readConfigFile(System.getProperty("user.dir") +
                                                        "/../../" + "configuration/paths.conf").getConfig())
                .acceptConfiguration().createResultSets();
        DMCSocketEmail.get().setEmailLogo(DMCParameters.get().getStringValue("file-configuration->email-logo"));
        DMCSocketEmail.get().setEmailBackground(
                DMCParameters.get().getStringValue("file-configuration->email-background"));
    }

    /**
     * Never returns. A failure anywhere in a pass is printed and retried at once, with no delay
     * between passes.
     */
    public void start(){
        while(true) {
            try {
                connectToConfig();
                setInitialStatus();
                startController();
            } catch (Exception e) {
                System.out.println(DMCError.get().getFullErrorText(e));
            }
        }
    }

    protected abstract void setInitialStatus() throws Exception;

    protected abstract void startController() throws Exception;
}
