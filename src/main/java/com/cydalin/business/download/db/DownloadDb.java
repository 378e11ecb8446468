package com.cydalin.business.download.db;

import app.init.DatabaseHelper;

import com.cydalin.vlogit.greendao.DownloadRequestColumnDao;
import com.cydalin.vlogit.greendao.FileBlockRequestColumnDao;
import com.cydalin.vlogit.greendao.VlogDaoSession;

import java.util.List;

/**
 * Store of the downloader: its requests and their blocks, in the app's greenDAO database
 * (ws-vlogit-db). The database itself stays open for the other repositories; DatabaseHelper must
 * have its application set before the first call.
 */
public class DownloadDb {

    public DownloadDb() {
    }

    private VlogDaoSession session() {
        return DatabaseHelper.getInstance().getDaoSession();
    }

    private DownloadRequestColumnDao requestDao() {
        return session().getDownloadRequestColumnDao();
    }

    private FileBlockRequestColumnDao blockDao() {
        return session().getFileBlockRequestColumnDao();
    }

    /**
     * Inserts the request, or replaces the stored one with the same id.
     */
    public void saveRequest(DownloadRequest request) {
        requestDao().insertOrReplace(request);
    }

    /**
     * Returns null when no request has this id.
     */
    public DownloadRequest queryRequest(String id) {
        return requestDao().load(id);
    }

    public List<DownloadRequest> queryAllRequests() {
        return requestDao().loadAll();
    }

    public void deleteRequest(String id) {
        requestDao().deleteByKey(id);
    }

    /**
     * Inserts the block, or replaces the stored one with the same block id.
     */
    public void saveBlock(FileBlockRequest block) {
        blockDao().insertOrReplace(block);
    }

    public void saveBlocks(List<FileBlockRequest> blocks) {
        blockDao().insertOrReplaceInTx(blocks);
    }

    /**
     * The blocks of one request, by block index.
     */
    public List<FileBlockRequest> queryBlocks(long rawReqId) {
        return blockDao().queryBuilder()
                .where(FileBlockRequestColumnDao.Properties.RawReqId.eq(rawReqId))
                .orderAsc(FileBlockRequestColumnDao.Properties.BlockIndex)
                .list();
    }

    public void deleteBlocks(long rawReqId) {
        blockDao().deleteInTx(queryBlocks(rawReqId));
    }

    /**
     * Drops the entities the DAOs keep in memory. The shared database connection is not closed.
     */
    public void close() {
        VlogDaoSession session = session();
        if (session == null) {
            return;
        }
        session.getDownloadRequestColumnDao().detachAll();
        session.getFileBlockRequestColumnDao().detachAll();
    }
}
