/*
 * Selects the writer for the current run from two settings: the source kind from DMCDataSources
 * and the "destFileType" parameter. get() returns one shared factory. getWriter() maps RDB sources
 * to the database writers (Parquet, CSV or Kafka) and FTP or SFTP sources to the file writers
 * (Parquet or CSV). It loads the chosen class by its fully qualified name through
 * DMCStatClassLoader and casts the returned object to IDMCWriter. Any combination without a case,
 * such as FTP with KAFKA, yields null.
 */
package kz.welrelio.packages.datawriters;

import com.enterprisedt.net.ftp.FTPException;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.IOException;

import kz.welrelio.packages.classloaders.DMCStatClassLoader;
import kz.welrelio.packages.datasources.DMCDataSources;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.interfaces.IDMCWriter;
import kz.welrelio.packages.parameters.DMCParameters;

/**
 * Фабрика получения обработчика, исходя из типов приемников записи данных
 */
public class DMCDataWriter {

    private static DMCDataWriter ourInstance = null;

    /**
     * Creates the shared factory on the first call and returns that same object on later calls.
     */
    public static DMCDataWriter get() {
        if (ourInstance==null) {
            synchronized (DMCDataWriter.class) {
                ourInstance = new DMCDataWriter();
            }
        }
	    return ourInstance;
    }

    public IDMCWriter getWriter() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, JSchException, FTPException, SftpException, IOException {
        // Stays null when the source kind or file type matches no case below, so callers must be
        // ready for a null writer.
        IDMCWriter result = null;
        switch (DMCDataSources.get().getDS()) {
            // Destination type is read from the "destFileType" parameter and turned into an enum
            // constant; the same lookup is repeated in the FTP/SFTP branch.
            case RDB:   switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("destFileType"))) {
                case PARQUET: result = (IDMCWriter) DMCStatClassLoader.loadClass("kz.welrelio.packages.datawriters.databases.DMCWriterParquet");
                    break;
                case CSV: result = (IDMCWriter) DMCStatClassLoader.loadClass("kz.welrelio.packages.datawriters.databases.DMCWriterCsv");
                    break;
                case KAFKA:
                    result = (IDMCWriter) DMCStatClassLoader.loadClass("kz.welrelio.packages.datawriters.databases.DMCWriterKafka");
                    break;
            }
            break;
            // FTP has no body of its own and falls through to the SFTP branch, so both use the
            // file writers.
            case FTP:
            case SFTP:  switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("destFileType"))) {
                case PARQUET: result = (IDMCWriter) DMCStatClassLoader.loadClass("kz.welrelio.packages.datawriters.files.DMCWriterParquet");
                    break;
                case CSV: result = (IDMCWriter) DMCStatClassLoader.loadClass("kz.welrelio.packages.datawriters.files.DMCWriterCsv");
                    break;
            }
            break;
        }
        return result;
    }
}
