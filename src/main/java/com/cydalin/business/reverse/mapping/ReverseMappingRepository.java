/*
 * Stores and queries reverse mappings through the greenDAO DAO, which it takes from the
 * DatabaseHelper session when the repository is built. findMapping runs a synchronous query on the
 * calling thread. deleteAllInProject instead hands its query to DatabaseHelper.queryAsync and
 * deletes the results inside the callback.
 */
package com.cydalin.business.reverse.mapping;

import app.init.DatabaseHelper;

import com.cydalin.common.log.LogManager;
import com.cydalin.common.permissions.ResultCallback;
import com.cydalin.vlogit.greendao.ClipReverseMappingDao;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

public class ReverseMappingRepository {

    private final ClipReverseMappingDao dao;

    public ReverseMappingRepository() {
        super();
        DatabaseHelper.getInstance().getDaoSession();
        dao = DatabaseHelper.getInstance().getDaoSession().getClipReverseMappingDao();
    }

    public void save(ReverseMapping mapping) {
        // greenDAO's save inserts an entity that has no key and updates one that has a key.
        dao.save(mapping);
    }

    /**
     * 查询原始视频path 或者反转视频path对应mapping
     * 如果返回null表示没有查询到
     */
    public ReverseMapping findMapping(String projectPath, String path) {
        if (path == null) {
            return null;
        }
        QueryBuilder<ReverseMapping> qb = dao.queryBuilder();
        // Matches rows in the given project whose original or reversed path equals path, so a clip
        // is found from either side. limit(1) keeps only the first match.
        qb.where(ClipReverseMappingDao.Properties.ProjectPath.eq(projectPath),
                qb.or(ClipReverseMappingDao.Properties.OriginalPath.eq(path),
                        ClipReverseMappingDao.Properties.ReversePath.eq(path)
                ));
        qb.limit(1);
        List<ReverseMapping> list = qb.list();
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 异步删除工程所有反转映射
     */
    public void deleteAllInProject(String projectPath) {
        // A null project returns without running any query.
        if (projectPath == null) {
            return;
        }
        QueryBuilder<ReverseMapping> queryBuilder = dao.queryBuilder();
        queryBuilder.where(ClipReverseMappingDao.Properties.ProjectPath.eq(projectPath));
        // The method returns before anything is deleted. Rows of the project are removed later, in
        // one transaction, and only on success.
        DatabaseHelper.getInstance().queryAsync(queryBuilder.build(), false, new ResultCallback<List<ReverseMapping>>() {
            @Override
            public void onSuccess(List<ReverseMapping> result) {
                LogManager.info("DB-ReverseRelation", "remove all in project=" + projectPath);
                if (result != null) {
                    dao.deleteInTx(result);
                }
            }

            @Override
            public void onError(Exception e) {
                LogManager.error("DB-ReverseRelation", "remove all in project=" + e);
            }
        });
    }

}
