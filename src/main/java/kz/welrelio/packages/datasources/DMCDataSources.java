/*
 * Picks the data source for a run from the datasourceType parameter. getDS folds the detailed type
 * into a family: every relational database type becomes RDB, and FTP, SFTP and NONE keep their own
 * value. getDataSource turns that family into a source object and logs the choice. Callers reach
 * both methods through get(), which makes one instance on the first call and returns it
 * afterwards.
 */
package kz.welrelio.packages.datasources;

import com.enterprisedt.net.ftp.FTPException;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.IOException;

import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCDataSources
{

    private static DMCDataSources ourInstance = null;

    /**
     * Builds the instance on the first call only; each later call returns that same object.
     */
    public static DMCDataSources get() throws IllegalAccessException, SftpException, InstantiationException, JSchException, IOException, FTPException, ClassNotFoundException {
        if (ourInstance == null) {
            synchronized (DMCDataSources.class) {
                    ourInstance = new DMCDataSources();
            }
        }

        return ourInstance;
    }

    public DMCEnumConfiguration getDS()
    {

        DMCEnumConfiguration enumConfig = null;
        // The six relational types all collapse to RDB; a constant not listed here leaves
        // enumConfig null.
        switch (DMCEnums.getEnumConfiguration( DMCParameters.get().getStringValue( "datasourceType" ) ))
        {
            case RDB_ORACLE:
            case RDB_MYSQL:
            case RDB_MARIADB:
            case RDB_SQLSERVER:
            case RDB_POSTGRESQL:
            case RDB_INFORMIX:
            {
                enumConfig = DMCEnumConfiguration.RDB;
                break;
            }
            case FTP:
            {
                enumConfig = DMCEnumConfiguration.FTP;
                break;
            }
            case SFTP:
            {
                enumConfig = DMCEnumConfiguration.SFTP;
                break;
            }
            case NONE:
            {
                enumConfig = DMCEnumConfiguration.NONE;
            }
        }

        return enumConfig;
    }
    /**
     * The caller's target type fixes T, so each cast is unchecked here, and assigning the result
     * to a type the object does not have fails at the caller with ClassCastException. FTP and SFTP
     * give a fresh object on every call, while RDB returns the shared DMCRDBDataSource instance.
     * For NONE no case matches and null is returned.
     */
    public <T> T getDataSource() throws IllegalAccessException, ClassNotFoundException, InstantiationException, JSchException, FTPException, SftpException, IOException {

        T result = null;
        switch (getDS())
        {
            case FTP:
            {
                DMCLog.get().addLog( "Источник данных: FTP" );
                result = (T) new DMCFTPDataSource();
                break;
            }
            case SFTP:
            {
                DMCLog.get().addLog( "Источник данных: SFTP" );
                result = (T) new DMCSFTPDataSource();
                break;
            }
            case RDB:
            {
                DMCLog.get().addLog( "Источник данных: RDB" );
                result = (T) DMCRDBDataSource.get();
                break;
            }
        }

        return result;
    }
}
