/*
 * Writes data by reformatting downloaded folders through the shared reformatter instance, then
 * prints a console message.
 */
package kz.welrelio.packages.datawriters.files;

import kz.welrelio.packages.interfaces.IDMCWriter;
import kz.welrelio.packages.reformatter.DMCReformatter;

public class DMCWriterParquet implements IDMCWriter {

    @Override
    public void writeData() throws Exception {
        // Any exception here propagates to the caller and skips the message below.
        DMCReformatter.get().reformatDownloadedFolders(true);
        System.out.println("Write Data Files");
    }
}
