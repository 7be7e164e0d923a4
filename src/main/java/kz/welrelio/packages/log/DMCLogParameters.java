/*
 * Mutable holder for metadata about one job run: source and destination counts, identifiers,
 * descriptive and preformatted time strings, timestamps and a restart flag. DMCLog keeps one
 * instance and hands it out through getLog(), so every caller reads and writes the same values.
 * Most setters return this so calls can be chained, but setJobStatus and setJobJobRestarted return
 * void and end a chain. The class only stores values and checks none of them.
 */
package kz.welrelio.packages.log;

import java.time.LocalDateTime;

public class DMCLogParameters {

    /**
     * Numeric fields start at -1 to mark them unset, since a real count or id can be 0.
     */
    private long jobCountsDest = -1;
    private long jobCountsSource = -1;
    private int jobIdDataSource = -1;
    private int jobIdLog = -1;
    private int jobIdWork = -1;
    /**
     * String fields stay null until set and hold text exactly as given, with no parsing or
     * formatting.
     */
    private String jobDataType = null;
    private String jobDescription = null;
    private String jobDownloadTime = null;
    private String jobPercentCompleate = null;
    private String jobReformatTime = null;
    private String jobStatus = null;
    /**
     * Timestamps stay null until set.
     */
    private LocalDateTime jobAddToPool = null;
    private LocalDateTime jobEndTime = null;
    private LocalDateTime jobPeriodDownloadEnd = null;
    private LocalDateTime jobPeriodDownloadStart = null;
    private LocalDateTime jobStartTime = null;
    /**
     * False until set.
     */
    private boolean jobJobRestarted = false;

    public DMCLogParameters() {}

    public long getJobCountsDest() {
        return jobCountsDest;
    }

    /**
     * Takes an int that is widened into the long field, so counts above the int range cannot be
     * set through this method, while setJobCountsSource takes a long.
     */
    public DMCLogParameters setJobCountsDest(int jobCountsDest) {
        this.jobCountsDest = jobCountsDest;
        return this;
    }

    public long getJobCountsSource() {
        return jobCountsSource;
    }

    public DMCLogParameters setJobCountsSource(long jobCountsSource) {
        this.jobCountsSource = jobCountsSource;
        return this;
    }

    public int getJobIdDataSource() {
        return jobIdDataSource;
    }

    public DMCLogParameters setJobIdDataSource(int jobIdDataSource) {
        this.jobIdDataSource = jobIdDataSource;
        return this;
    }

    public int getJobIdLog() {
        return jobIdLog;
    }

    public DMCLogParameters setJobIdLog(int jobIdLog) {
        this.jobIdLog = jobIdLog;
        return this;
    }

    public int getJobIdWork() {
        return jobIdWork;
    }

    public DMCLogParameters setJobIdWork(int jobIdWork) {
        this.jobIdWork = jobIdWork;
        return this;
    }

    public String getJobDataType() {
        return jobDataType;
    }

    public DMCLogParameters setJobDataType(String jobDataType) {
        this.jobDataType = jobDataType;
        return this;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public DMCLogParameters setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
        return this;
    }

    public String getJobDownloadTime() {
        return jobDownloadTime;
    }

    public DMCLogParameters setJobDownloadTime(String jobDownloadTime) {
        this.jobDownloadTime = jobDownloadTime;
        return this;
    }

    /**
     * Holds the percentage as a string, so callers decide its format.
     */
    public String getJobPercentCompleate() {
        return jobPercentCompleate;
    }

    public DMCLogParameters setJobPercentCompleate(String jobPercentCompleate) {
        this.jobPercentCompleate = jobPercentCompleate;
        return this;
    }

    public String getJobReformatTime() {
        return jobReformatTime;
    }

    public DMCLogParameters setJobReformatTime(String jobReformatTime) {
        this.jobReformatTime = jobReformatTime;
        return this;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    /**
     * Returns void, so it cannot be used in a chain.
     */
    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public LocalDateTime getJobAddToPool() {
        return jobAddToPool;
    }

    public DMCLogParameters setJobAddToPool(LocalDateTime jobAddToPool) {
        this.jobAddToPool = jobAddToPool;
        return this;
    }

    public LocalDateTime getJobEndTime() {
        return jobEndTime;
    }

    public DMCLogParameters setJobEndTime(LocalDateTime jobEndTime) {
        this.jobEndTime = jobEndTime;
        return this;
    }

    public LocalDateTime getJobPeriodDownloadEnd() {
        return jobPeriodDownloadEnd;
    }

    public DMCLogParameters setJobPeriodDownloadEnd(LocalDateTime jobPeriodDownloadEnd) {
        this.jobPeriodDownloadEnd = jobPeriodDownloadEnd;
        return this;
    }

    public LocalDateTime getJobPeriodDownloadStart() {
        return jobPeriodDownloadStart;
    }

    public DMCLogParameters setJobPeriodDownloadStart(LocalDateTime jobPeriodDownloadStart) {
        this.jobPeriodDownloadStart = jobPeriodDownloadStart;
        return this;
    }

    public LocalDateTime getJobStartTime() {
        return jobStartTime;
    }

    public DMCLogParameters setJobStartTime(LocalDateTime jobStartTime) {
        this.jobStartTime = jobStartTime;
        return this;
    }

    public boolean isJobJobRestarted() {
        return jobJobRestarted;
    }

    /**
     * Returns void like setJobStatus.
     */
    public void setJobJobRestarted(boolean jobJobRestarted) {
        this.jobJobRestarted = jobJobRestarted;
    }
}
