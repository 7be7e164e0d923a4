/*
 * Builds one Spark session per controller from the job's JSON parameters and closes it when the
 * work ends, whether it succeeds or fails. setParams must run first: it reads the "spark" section
 * and calls setSparkConfig, which builds sparkConf from the "hdfs" and "spark" entries plus fixed
 * Hadoop settings. The four session getters share the single sparkSession field, so whichever is
 * called first decides the app name, configuration and Hive support. Unless the run is a manual
 * start, creating the session also queues a SparkStatistics task that tracks peak executor cache
 * size until the pool's threads are told to exit.
 */
package kz.welrelio.packages.spark;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.mail.NoSuchProviderException;

import kz.welrelio.packages.controllers.DMCController;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.utils.DMCSleep;
import kz.welrelio.packages.utils.DMCUtils;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkStatusTracker;
import org.apache.spark.sql.SparkSession;

public class DMCSparkCommon extends DMCController {
    /**
     * Shared instance, created by the first get(Class) call; get() returns null before that.
     */
    private static DMCSparkCommon ourInstance = null;
    private SparkSession sparkSession = null;
    private SparkConf sparkConf = null;
    private JsonObject sparkObject = null;

    public DMCSparkCommon(Class mainClass) throws Exception {
        super(mainClass);
    }

    /**
     * Creates the instance only when none exists; later calls return the existing one and ignore
     * mainClass.
     */
    public static DMCSparkCommon get(Class mainClass) throws Exception {
        if (ourInstance == null) {
            synchronized (DMCSpark.class) {
                ourInstance = new DMCSparkCommon(mainClass);
            }
        }
        return ourInstance;
    }

    public static DMCSparkCommon get() throws SQLException, IOException, ClassNotFoundException, NoSuchProviderException {
        return ourInstance;
    }

    @Override
    public DMCSparkCommon setParams(String jsonHexParams) throws Exception {
        // The parent call comes first because reading the "spark" section and setSparkConfig both
        // use dmcJson afterwards.
        super.setParams(jsonHexParams);
        sparkObject = dmcJson.getJsonObject().getAsJsonObject("spark");
        setSparkConfig();
        return this;
    }

    public SparkConf getSparkConf() {
        return sparkConf;
    }

    /**
     * Each call replaces sparkConf with a new object, so options added to the old one, such as the
     * Hive options, are not carried over.
     */
    private DMCSparkCommon setSparkConfig() {
        sparkConf = new SparkConf();
        JsonObject _hdfsObject = dmcJson.getJsonObject().getAsJsonObject("hdfs");
        if (_hdfsObject != null) {
            // Each value goes through getAsString, so every hdfs entry must be a JSON primitive;
            // "spark" entries are applied next and replace an hdfs entry with the same key.
            _hdfsObject.entrySet().forEach(i -> sparkConf.set(i.getKey(), i.getValue().getAsString()));
        }
        if (sparkObject != null) {
            Set<Map.Entry<String, JsonElement>> _entries = sparkObject.entrySet();
            _entries.forEach(i -> sparkConf.set(i.getKey(), i.getValue().getAsString()));
        }
        // These fixed values are set last, so they override any same-named key from either JSON
        // section.
        sparkConf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
        sparkConf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
        sparkConf.set("hadoop.home.dir", "/");
        sparkConf.set("HADOOP_USER_NAME", "hdfs");

        return this;
    }

    /**
     * Получить SparkSession
     */
    public SparkSession getSparkSession() throws Exception {
        // Relies on setParams having built sparkConf; once a session exists it is returned
        // unchanged.
        if (sparkSession == null) {
            // Appends "(manual runnung)" only when is-manual-start is true, e.g. work name W gives
            // the app name "DMC - W(manual runnung)".
            String _additionInfo = !dmcSystemJson.getBooleanValue("is-manual-start") ? "" : "(manual runnung)";
            sparkSession = SparkSession
                    .builder()
                    .config(sparkConf)
                    .appName("DMC - " + super.getWorkName() + _additionInfo)
                    .getOrCreate();
            // From here on, Spark prints only error-level log messages for this context.
            sparkSession.sparkContext().setLogLevel("ERROR");

            runGetSparkStatistics();
        }
        return sparkSession;
    }

    public SparkSession getSparkSession(String nameSparkWork) throws Exception {
        String _additionInfo = !dmcSystemJson.getBooleanValue("is-manual-start") ? "" : "(manual runnung)";
        if (sparkSession == null) {
            sparkSession = SparkSession
                    .builder()
                    .config(sparkConf)
                    .appName("DMC - " + super.getWorkName() + _additionInfo + " - " + nameSparkWork)
                    .getOrCreate();
            sparkSession.sparkContext().setLogLevel("ERROR");

            runGetSparkStatistics();
        }
        return sparkSession;
    }

    /**
     * The two options are written into sparkConf on every call, but they only reach a session that
     * this call builds; if a session already exists it is returned as is, without Hive support
     * being added.
     */
    public SparkSession getSparkSessionWithHive(String nameSparkWork) throws Exception {
        String _additionInfo = !dmcSystemJson.getBooleanValue("is-manual-start") ? "" : "(manual runnung)";
        sparkConf.set("spark.sql.parquet.writeLegacyFormat","true")
                .set("spark.sql.sources.partitionOverwriteMode","dynamic");
        if (sparkSession == null) {
            sparkSession = SparkSession
                    .builder()
                    .config(sparkConf)
                    .enableHiveSupport()
                    .appName("DMC - " + super.getWorkName() + _additionInfo + " - " + nameSparkWork)
                    .getOrCreate();
            sparkSession.sparkContext().setLogLevel("ERROR");

            runGetSparkStatistics();
        }
        return sparkSession;
    }

    /**
     * Unlike the other getters, this builder is not given sparkConf, so the hdfs, spark and fixed
     * settings are not passed to it here.
     */
    public SparkSession getDefaultSparkSession(String nameSparkWork) throws Exception {

        String _additionInfo = !dmcSystemJson.getBooleanValue("is-manual-start") ? "" : "(manual runnung)";
        if (sparkSession == null) {
            sparkSession = SparkSession.builder()
                    .appName("DMC - " + super.getWorkName() + _additionInfo + " - " + nameSparkWork)
                    .getOrCreate();
            sparkSession.sparkContext().setLogLevel("ERROR");

            runGetSparkStatistics();
        }
        return sparkSession;
    }

    /**
     * Callers check sparkSession for null before calling; the field still holds the stopped
     * session afterwards.
     */
    private void closeSpark() {
        System.out.print("Остановка Spark-сессии...");
        sparkSession.stop();
        System.out.println("OK");
        System.out.print("Закрытие Spark-сессии...");
        sparkSession.close();
        System.out.println("OK");
    }

    /**
     * Manual starts get no statistics task; otherwise the task is handed to the shared threadPool.
     */
    private void runGetSparkStatistics() {
        if (!dmcSystemJson.getBooleanValue("is-manual-start")) {
            threadPool.addToPool(new SparkStatistics(sparkSession));
        }
    }

    @Override
    public void errorWork(Exception e) throws Exception {
        // Closes the session before the parent records the error, and passes on only the
        // exception's localized message.
        if (sparkSession != null) {
            closeSpark();
        }
        super.errorWork(e.getLocalizedMessage());
    }

    @Override
    public void errorWork(String errorText) throws Exception {
        if (sparkSession != null) {
            closeSpark();
        }
        super.errorWork(errorText);
    }

    @Override
    public void finishWork() throws Exception {
        if (sparkSession != null) {
            closeSpark();
        }
        super.finishWork();
    }

    /**
     * The status tracker is taken in the constructor, so the task must be created after
     * sparkSession is assigned, as runGetSparkStatistics does.
     */
    private class SparkStatistics implements Runnable {
        private SparkStatusTracker statusTracker = null;

        public SparkStatistics(SparkSession sparkSession) {
            statusTracker = sparkSession.sparkContext().statusTracker();
        }

        @Override
        public void run() {
            DMCSleep _sleep = new DMCSleep();
            long _maxMemory = 0;
            try {
                while (!isThreadsExit()) {
                    // Sums cacheSize over all executors, e.g. two executors with 100 and 250 give
                    // 350, and the running maximum keeps whichever is higher.
                    Long _valueMemory = Arrays.stream(statusTracker.getExecutorInfos()).map(x -> x.cacheSize()).reduce(0L, Long::sum);
                    _maxMemory = _valueMemory > _maxMemory ? _valueMemory : _maxMemory;
                    _sleep.breakSleep(1);
                }
                // The peak is logged once, after isThreadsExit turns true, formatted by
                // longToSize.
                controllerLog(DMCStatuses.LOG_SPARK_MEMORY_USED, DMCUtils.get().longToSize(_maxMemory));
            } catch (Exception e) {
                System.out.println(DMCStatuses.CONSOLE_ERROR);
                System.out.println(DMCError.get().getFullErrorText(e));
            }
        }
    }
}
