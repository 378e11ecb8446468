/*
 * Plain bean for one download task. DownloadDb saves, loads and deletes it by id through
 * DownloadRequestColumnDao, and each getter and setter pair reads or writes one stored value. The
 * full constructor sets every field at once. The empty one leaves the strings null and the numbers
 * 0.
 */
package com.cydalin.business.download.db;

/**
 * One download task as stored in DOWNLOAD_REQUEST_COLUMN (greenDAO entity of
 * DownloadRequestColumnDao).
 */
public class DownloadRequest {

    /**
     * Primary key: saveRequest replaces a stored request with the same id, and queryRequest and
     * deleteRequest find a request by it.
     */
    private String id;

    /**
     * Source URL of the file.
     */
    private String sources;

    /**
     * Directory the file is written to.
     */
    private String downloadPath;

    private String downloadFileName;

    private int priority;

    private int maxRetryTimes;

    /**
     * Partial file written while the download runs.
     */
    private String tmpFile;

    private long blockSize;

    /**
     * Length of the whole file, or 0 while unknown.
     */
    private long totalLength;

    /**
     * Copies all nine values as given, with no checks, so null strings and zero lengths are stored
     * unchanged.
     */
    public DownloadRequest(String id, String sources, String downloadPath, String downloadFileName,
                           int priority, int maxRetryTimes, String tmpFile, long blockSize,
                           long totalLength) {
        this.id = id;
        this.sources = sources;
        this.downloadPath = downloadPath;
        this.downloadFileName = downloadFileName;
        this.priority = priority;
        this.maxRetryTimes = maxRetryTimes;
        this.tmpFile = tmpFile;
        this.blockSize = blockSize;
        this.totalLength = totalLength;
    }

    /**
     * Fields stay null or 0 until set, so totalLength reads as unknown.
     */
    public DownloadRequest() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSources() {
        return this.sources;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public String getDownloadPath() {
        return this.downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadFileName() {
        return this.downloadFileName;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getMaxRetryTimes() {
        return this.maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public String getTmpFile() {
        return this.tmpFile;
    }

    public void setTmpFile(String tmpFile) {
        this.tmpFile = tmpFile;
    }

    public long getBlockSize() {
        return this.blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * A result of 0 means the length is not known yet, so callers must check for 0 before treating
     * it as the file size.
     */
    public long getTotalLength() {
        return this.totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }
}
