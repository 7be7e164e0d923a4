/*
 * Download class whose genarateStart returns an empty string for any work id.
 */
package kz.welrelio.packages.controllers.download;

public class DMCDownload {

    public DMCDownload() {

    }

    public String genarateStart(int idWork) throws Exception {
        return "";
    }

}
