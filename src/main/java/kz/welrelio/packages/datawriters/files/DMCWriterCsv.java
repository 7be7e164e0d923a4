/*
 * Writes CSV output by handing all work to the reformatter's downloaded-folder pass, called with
 * false.
 */
package kz.welrelio.packages.datawriters.files;

import kz.welrelio.packages.interfaces.IDMCWriter;
import kz.welrelio.packages.reformatter.DMCReformatter;

public class DMCWriterCsv implements IDMCWriter {

    @Override
    public void writeData() throws Exception {
        DMCReformatter.get().reformatDownloadedFolders(false);
    }
}
