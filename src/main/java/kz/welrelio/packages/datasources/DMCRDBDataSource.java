/*
 * Serves a relational database as the download source, using the connection and numRecords fields
 * inherited from DMCDataBases. getDownloadInformation prepares the output file name, decides
 * whether to skip the load, binds filter parameters and counts the source rows.
 * getDownloadResultSet then runs sourceScript on the same connection, and renameDataFile finishes
 * the output file afterwards. renameDataFile reads the count that getDownloadInformation stored in
 * numRecords, so it depends on that method having run first.
 */
package kz.welrelio.packages.datasources;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;
import kz.welrelio.packages.databases.DMCDataBases;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.interfaces.IDMCDataFile;
import kz.welrelio.packages.interfaces.IDMCDataSource;
import kz.welrelio.packages.interfaces.IDMCRDBConnection;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.tools.DMCTools;
import kz.welrelio.packages.utils.DMCChecker;

public class DMCRDBDataSource extends DMCDataBases implements IDMCDataSource, IDMCRDBConnection, IDMCDataFile
{

    private static DMCRDBDataSource ourInstance = null;

    /**
     * Creates the shared instance on the first call; DMCDataSources.getDataSource hands out this
     * same object for every RDB lookup.
     */
    public static DMCRDBDataSource get() throws IOException, ClassNotFoundException {
        if ( ourInstance == null )
        {
            synchronized ( DMCRDBDataSource.class )
            {
                ourInstance = new DMCRDBDataSource();
            }
        }

        return ourInstance;
    }

    public DMCRDBDataSource() throws ClassNotFoundException, IOException {
        super();
    }

    @Override
    public Connection connect() throws SQLException {
        return super.connect();
    }

    @Override
    public void disconnect() throws SQLException {
        super.disconnect();
    }

    @Override
    public DMCEnumConfiguration getDownloadInformation() throws Exception {
        // _skipLoad stays false for any destFileType other than CSV or PARQUET, so those formats
        // go straight to counting.
        boolean _skipLoad = false;
        String _fileName = null;

        DMCLog.get().addLog( "Формат хранения данных: " + DMCParameters.get().getStringValue( "destFileType" ) );
        switch (DMCEnums.getEnumConfiguration( DMCParameters.get().getStringValue( "destFileType" ) ))
        {
            case CSV:
            case PARQUET:
            {
                // Получаем имя файла для выгрузки
                _fileName = DMCFileSystems.get().setWorkingDirectory().getRDBFileName();
                // Передаем в json файле имя загружаемому файлу
                DMCParameters.get().addJsonParam("originalFileName", DMCTools.originalFileName(_fileName));
                DMCParameters.get().addJsonParam("outputFileNames", _fileName, true);
                // Проверяем на существование файла
                _skipLoad = DMCLoadController.getWorker().isSkipLoad();
                // Удаляем существующий файл
                if (!_skipLoad)
                {
                    // The file is deleted only when the load goes ahead, so a skipped run keeps
                    // the file that is already there.
                    DMCLoadController.getWorker().deleteDestFile( _fileName );
                }
                break;
            }
        }

        // Stays null when scriptType is neither SQL nor PROCEDURE.
        DMCEnumConfiguration _result = null;
        if (!_skipLoad)
        {

            DMCLog.get().addLog( "Метод забора данных: " + DMCParameters.get().getStringValue( "scriptType" ) );
            DMCLog.get().addLog( "Метод фильтрации данных: " + DMCParameters.get().getStringValue( "filterMethod" ) );
            // считываем количество строк для выгрузки
            switch (DMCEnums.getEnumConfiguration( DMCParameters.get().getStringValue( "scriptType" ) ))
            {
                case SQL:
                {

                    // Filter values are bound before any statement is built, so the count query
                    // and the download query, which both call setPreparedParams, can pick up the
                    // same values. FM_SEQUENCE binds position 1 to lastSequence. FM_DATETIME binds
                    // position 1 to the job start and position 2 to the job end, each formatted
                    // with format_5 and each bound only when it is present.
                    switch (DMCEnums.getEnumConfiguration( DMCParameters.get().getStringValue( "filterMethod" ) ))
                    {
                        case FM_SEQUENCE:
                        {
                            // устанавливаем последнее значение sequence id
                            DMCDBUtil.get().setPreparedParam( 1, DMCParameters.get().getIntValue( "lastSequence" ) );
                            break;
                        }
                        case FM_DATETIME:
                        {
                            if (DMCLoadController.getWorker().getJobParamStart() != null) {
                                DMCDBUtil.get().setPreparedParam( 1,
                                        DMCLoadController.getWorker().getJobParamStart()
                                                .format( DMCDateTimeUtils.get().format_5 ) );
                            }

                            if (DMCLoadController.getWorker().getJobParamEnd() != null) {
                                DMCDBUtil.get().setPreparedParam( 2,
                                        DMCLoadController.getWorker().getJobParamEnd()
                                                .format( DMCDateTimeUtils.get().format_5 ) );
                            }
                            break;
                        }
                    }

                    // Counting is on by default: only an explicit false for this key skips it, and
                    // -1 then marks the count as unknown.
                    if (DMCParameters.get().isExistParam( "workConfiguration->data-download->get-count-source" ))
                    {
                        if (DMCParameters.get().getBooleanValue( "workConfiguration->data-download->get-count-source" ))
                        {
                            numRecords = getCountSource();
                        } else {
                            numRecords = -1L;
                        }
                    } else {
                        numRecords = getCountSource();
                    }

                    DMCLog.get().addLog( "Количество строк для забора: " + numRecords );
                    // The job log receives the count as is, including -1 when counting was
                    // skipped.
                    DMCLog.get().getLog().setJobCountsSource( numRecords );
                    // проверяем количество строк для выгрузки, если ноль, возвращаем ошибку
                    if (numRecords <= 0 && numRecords != -1L)
                    {
                        // Example: a count of 0 sets the zero-count flag and returns
                        // ERROR_NO_DATA_FOUND, while -1 (count skipped) or 12 both return
                        // NO_ERROR.
                        DMCChecker.get().setDownloadZeroCount( true );
                        _result = DMCEnumConfiguration.ERROR_NO_DATA_FOUND;
                    }
                    else
                    {
                        _result = DMCEnumConfiguration.NO_ERROR;
                    }
                    break;
                }
                case PROCEDURE:
                {
                    // Procedures are not counted, so numRecords keeps its earlier value and this
                    // branch gives NO_ERROR.
                    _result = DMCEnumConfiguration.NO_ERROR;
                    break;
                }

            }
        }
        else
        {
            // Reached only when the CSV/PARQUET check decided to skip the load; no parameters are
            // bound and no count is taken.
            _result = DMCEnumConfiguration.ERROR_FILE_EXIST;
        }

        return _result;
    }

    private long getCountSource() throws Exception {

        String _parallelCount = DMCParameters.get().getStringValue( "workConfiguration->get-count-parallel->parallel" );
        // A missing parallel setting falls back to the PARALLEL optimizer hint placed inside the
        // comment.
        if (_parallelCount == null)
        {
            _parallelCount = "+ PARALLEL";
        }

        // Fetch size 1 matches the single CNT row this query returns.
        long numRecords = DMCDBUtil.get().setConnection( connection, DMCEnumConfiguration.CDB_OTHER )
                .setPreparedStatement( "SELECT/*" + _parallelCount + "*/ COUNT(*) AS CNT FROM(" +
                                        DMCParameters.get().getStringValue( "sourceScript" ) + ") A" )
                .setPreparedParams()
                .setFetchSize( 1 )
                .executeQueryPreparedStatement()
                .nextRecord().getLongValue( "CNT" );

        // The query is logged after it runs, so a count query that throws leaves no log line.
        DMCLog.get().addLog( "Скрипт получения количества записей: SELECT/*" + _parallelCount + "*/ COUNT(*) AS CNT FROM(" +
                DMCParameters.get().getStringValue( "sourceScript" ) + ") A" );
        // The result set is closed before returning because only the single count value is needed.
        DMCDBUtil.get().closeResultSet();
        return numRecords;
    }

    @Override
    public ResultSet getDownloadResultSet() throws Exception {

        // Uses the same connection and bound parameters as the count, with fetchSize taken from
        // configuration. The result set is returned still open for the caller to read.
        return DMCDBUtil.get().setConnection( connection, DMCEnumConfiguration.CDB_OTHER )
                .setPreparedStatement( DMCParameters.get().getStringValue( "sourceScript" ) )
                .setPreparedParams()
                .setFetchSize( DMCParameters.get().getIntValue( "fetchSize" ) )
                .executeQueryPreparedStatement()
                .getResultSet();
    }

    @Override
    public Connection getConnection() {
        // Returns the inherited connection field that both queries run on.
        return connection;
    }

    @Override
    public void renameDataFile() throws Exception {

        System.out.println("DMCLoadController.getWorker().isDeleteDestFile() = " + DMCLoadController.getWorker().isDeleteDestFile());
        System.out.println("numRecords = " + numRecords);

        // Удаляем существующий файл
        if (DMCLoadController.getWorker().isDeleteDestFile() && numRecords > 0)
        {
            // The old file is removed only when the worker asks for it and the count was positive;
            // with -1 (count skipped) or 0 it stays.
            DMCLoadController.getWorker().deleteDestFile();
        }

        // Renaming runs in every case, after any deletion.
        DMCLoadController.getWorker().renameFile();
    }
}
