/*
 * Plain bean for one stored block of a download. DownloadDb saves it by blockId, lists the blocks
 * of a request by rawReqId in blockIndex order and deletes them together. Setters and constructors
 * copy values with no checks.
 */
package com.cydalin.business.download.db;

/**
 * One block (byte range) of a download as stored in FILE_BLOCK_REQUEST_COLUMN (greenDAO entity of
 * FileBlockRequestColumnDao). rawReqId names the owning request.
 */
public class FileBlockRequest {

    /**
     * Primary key: saving a block with a blockId already stored replaces that row.
     */
    private String blockId;

    /**
     * Shared by all blocks of one request; queryBlocks and deleteBlocks select blocks by it.
     */
    private long rawReqId;

    /**
     * Source URL of the file.
     */
    private String sources;

    /**
     * Sort key of queryBlocks, which returns blocks in ascending order of it.
     */
    private int blockIndex;

    /**
     * First byte of the block.
     */
    private long start;

    /**
     * Last byte of the block.
     */
    private long end;

    private long downloadedBytes;

    private long updatedTime;

    public FileBlockRequest(String blockId, long rawReqId, String sources, int blockIndex,
                            long start, long end, long downloadedBytes, long updatedTime) {
        this.blockId = blockId;
        this.rawReqId = rawReqId;
        this.sources = sources;
        this.blockIndex = blockIndex;
        this.start = start;
        this.end = end;
        this.downloadedBytes = downloadedBytes;
        this.updatedTime = updatedTime;
    }

    /**
     * Fields stay null or 0 until set.
     */
    public FileBlockRequest() {
    }

    public String getBlockId() {
        return this.blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public long getRawReqId() {
        return this.rawReqId;
    }

    public void setRawReqId(long rawReqId) {
        this.rawReqId = rawReqId;
    }

    public String getSources() {
        return this.sources;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public int getBlockIndex() {
        return this.blockIndex;
    }

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    public long getStart() {
        return this.start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    /**
     * end is the last byte itself, so a block with start 0 and end 1023 spans end - start + 1 =
     * 1024 bytes.
     */
    public long getEnd() {
        return this.end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getUpdatedTime() {
        return this.updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
