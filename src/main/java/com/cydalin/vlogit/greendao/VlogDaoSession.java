/*
 * Holds one greenDAO session's DAOs for clip resources, download requests, file block requests and
 * reverse mappings. The constructor clones each config from the master's map and gives it an
 * identity scope of the requested type, so caches belong to this session. It then builds each DAO
 * and registers it under its entity class, so the session's generic entity methods reach the right
 * DAO. The getters return those fixed instances.
 */
package com.cydalin.vlogit.greendao;

import app.clip.ClipResourceEntity;
import com.cydalin.business.download.db.DownloadRequest;
import com.cydalin.business.download.db.FileBlockRequest;
import com.cydalin.business.reverse.mapping.ReverseMapping;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class VlogDaoSession extends AbstractDaoSession {
    private final DaoConfig clipResourceConfig;
    private final ClipResourceColumnDao clipResourceColumnDao;
    private final DaoConfig clipReverseMappingConfig;
    private final ClipReverseMappingDao clipReverseMappingDao;
    private final DaoConfig downloadRequestConfig;
    private final DownloadRequestColumnDao downloadRequestColumnDao;
    private final DaoConfig fileBlockRequestConfig;
    private final FileBlockRequestColumnDao fileBlockRequestColumnDao;

    public VlogDaoSession(Database db, IdentityScopeType scopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> map) {
        super(db);
        // The map must hold configs for all four DAO classes, as VlogDaoMaster's constructor
        // registers them; a missing one fails here. Cloning keeps the identity scope out of the
        // master's shared config.
        this.clipResourceConfig = map.get(ClipResourceColumnDao.class).clone();
        this.clipResourceConfig.initIdentityScope(scopeType);
        this.downloadRequestConfig = map.get(DownloadRequestColumnDao.class).clone();
        this.downloadRequestConfig.initIdentityScope(scopeType);
        this.fileBlockRequestConfig = map.get(FileBlockRequestColumnDao.class).clone();
        this.fileBlockRequestConfig.initIdentityScope(scopeType);
        this.clipReverseMappingConfig = map.get(ClipReverseMappingDao.class).clone();
        this.clipReverseMappingConfig.initIdentityScope(scopeType);
        // Each DAO receives its already-scoped config and this session, so it shares the session's
        // identity caches.
        this.clipResourceColumnDao = new ClipResourceColumnDao(this.clipResourceConfig, this);
        this.downloadRequestColumnDao = new DownloadRequestColumnDao(this.downloadRequestConfig, this);
        this.fileBlockRequestColumnDao = new FileBlockRequestColumnDao(this.fileBlockRequestConfig, this);
        this.clipReverseMappingDao = new ClipReverseMappingDao(this.clipReverseMappingConfig, this);
        // Keys are entity classes, not DAO classes, so an insert of a DownloadRequest through the
        // session goes to downloadRequestColumnDao.
        registerDao(ClipResourceEntity.class, this.clipResourceColumnDao);
        registerDao(DownloadRequest.class, this.downloadRequestColumnDao);
        registerDao(FileBlockRequest.class, this.fileBlockRequestColumnDao);
        registerDao(ReverseMapping.class, this.clipReverseMappingDao);
    }

    public ClipResourceColumnDao getClipResourceColumnDao() {
        return this.clipResourceColumnDao;
    }

    public ClipReverseMappingDao getClipReverseMappingDao() {
        return this.clipReverseMappingDao;
    }

    public DownloadRequestColumnDao getDownloadRequestColumnDao() {
        return this.downloadRequestColumnDao;
    }

    public FileBlockRequestColumnDao getFileBlockRequestColumnDao() {
        return this.fileBlockRequestColumnDao;
    }
}
