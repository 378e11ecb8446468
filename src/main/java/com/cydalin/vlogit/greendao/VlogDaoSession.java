package com.cydalin.vlogit.greendao;

import app.clip.ClipResourceEntity;
import com.cydalin.business.download.db.DownloadRequest;
import com.cydalin.business.download.db.FileBlockRequest;
import com.cydalin.business.reverse.mapping.ReverseMapping;

import f.a.a.j.d_2;

import java.util.Map;

/**
 * Holds one DAO for each entity type, and each DAO gets its own config taken from the shared map.
 */
public class VlogDaoSession extends f.a.a.c_2 {
    private final f.a.a.k.a_2 clipResourceConfig;
    private final ClipResourceColumnDao clipResourceColumnDao;
    private final f.a.a.k.a_2 clipReverseMappingConfig;
    private final ClipReverseMappingDao clipReverseMappingDao;
    private final f.a.a.k.a_2 downloadRequestConfig;
    private final DownloadRequestColumnDao downloadRequestColumnDao;
    private final f.a.a.k.a_2 fileBlockRequestConfig;
    private final FileBlockRequestColumnDao fileBlockRequestColumnDao;

    public VlogDaoSession(f.a.a.i.a_2 db, d_2 scopeType, Map<Class<? extends f.a.a.a_2<?, ?>>, f.a.a.k.a_2> map) {
        super(db);
        // map must hold an entry for each of the four DAO classes. A missing entry makes get
        // return null and clone throw NullPointerException.
        this.clipResourceConfig = map.get(ClipResourceColumnDao.class).clone();
        // scopeType is set on the clone, not on the map entry itself.
        this.clipResourceConfig.a(scopeType);
        this.downloadRequestConfig = map.get(DownloadRequestColumnDao.class).clone();
        this.downloadRequestConfig.a(scopeType);
        this.fileBlockRequestConfig = map.get(FileBlockRequestColumnDao.class).clone();
        this.fileBlockRequestConfig.a(scopeType);
        this.clipReverseMappingConfig = map.get(ClipReverseMappingDao.class).clone();
        this.clipReverseMappingConfig.a(scopeType);
        // DAOs are built only after every config has its scopeType set, and each DAO receives this
        // session.
        this.clipResourceColumnDao = new ClipResourceColumnDao(this.clipResourceConfig, this);
        this.downloadRequestColumnDao = new DownloadRequestColumnDao(this.downloadRequestConfig, this);
        this.fileBlockRequestColumnDao = new FileBlockRequestColumnDao(this.fileBlockRequestConfig, this);
        this.clipReverseMappingDao = new ClipReverseMappingDao(this.clipReverseMappingConfig, this);
        // Pairs each entity class with the DAO built for it above.
        a(ClipResourceEntity.class, this.clipResourceColumnDao);
        a(DownloadRequest.class, this.downloadRequestColumnDao);
        a(FileBlockRequest.class, this.fileBlockRequestColumnDao);
        a(ReverseMapping.class, this.clipReverseMappingDao);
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
