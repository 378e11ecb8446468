package com.cydalin.business.reverse.mapping;

import app.init.DatabaseHelper;

import com.cydalin.common.log.LogManager;
import com.cydalin.common.permissions.ResultCallback;
import com.cydalin.vlogit.greendao.ClipReverseMappingDao;

import f.a.a.l.f_2;

import java.util.List;

/**
 * Stores and looks up original-to-reverse path mappings, scoped by project path.
 */
public class ReverseMappingRepository {

    private final ClipReverseMappingDao dao;

    public ReverseMappingRepository() {
        super();
        DatabaseHelper.getInstance().getDaoSession();
        dao = DatabaseHelper.getInstance().getDaoSession().getClipReverseMappingDao();
    }

    public void save(ReverseMapping mapping) {
        dao.g(mapping);
    }

    /**
     * 查询原始视频path 或者反转视频path对应mapping
     * 如果返回null表示没有查询到
     */
    public ReverseMapping findMapping(String projectPath, String path) {
        // A null path returns null without running a query.
        if (path == null) {
            return null;
        }
        f_2<ReverseMapping> qb = dao.j();
        // Project path must match, and the given path may match either the original or the reverse
        // column, so one lookup works from either side.
        qb.a(ClipReverseMappingDao.Properties.ProjectPath.a(projectPath),
                qb.a(ClipReverseMappingDao.Properties.OriginalPath.a(path),
                        ClipReverseMappingDao.Properties.ReversePath.a(path)
                ));
        qb.a(1);
        List<ReverseMapping> list = qb.b();
        // Only the first row is used; a null or empty result means no mapping.
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 异步删除工程所有反转映射
     */
    public void deleteAllInProject(String projectPath) {
        // A null project path does nothing.
        if (projectPath == null) {
            return;
        }
        f_2<ReverseMapping> queryBuilder = dao.j();
        queryBuilder.a(ClipReverseMappingDao.Properties.ProjectPath.a(projectPath));
        // The rows are handled in the callback once the query finishes. A null result is skipped,
        // and a failure is only logged.
        DatabaseHelper.getInstance().queryAsync(queryBuilder.a(), false, new ResultCallback<List<ReverseMapping>>() {
            @Override
            public void onSuccess(List<ReverseMapping> result) {
                LogManager.info("DB-ReverseRelation", "remove all in project=" + projectPath);
                if (result != null) {
                    dao.a(result);
                }
            }

            @Override
            public void onError(Exception result) {
                LogManager.error("DB-ReverseRelation", "remove all in project=" + result);
            }
        });
    }

}
