/*
 * Keeps a process-wide cache of NLEProject objects keyed by directory path and mirrors changes
 * into the database through DatabaseManager. getNLEProjectList rebuilds the cache from the
 * database. newProject creates, caches and inserts a project, then resets editor settings from
 * preferences. deleteNLEProject removes the project from the cache, its database row, its
 * reverse-mapping rows and its directory, and getNLEProject sees only projects that one of these
 * calls has cached.
 */
package com.cydalin.vlogit.nle;

import com.cydalin.business.reverse.mapping.ReverseMappingRepository;
import com.cydalin.vlogit.database.DatabaseManager;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.PreferenceStore;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * NLEProject管理类，用于管理NLEProject的查询和持久化操作
 */
public class NLEProjectManager {
    private static NLEProjectManager sInstance;
    private HashMap<String, NLEProject> mProjects;
    private DatabaseManager mDataBaseManager;

    private NLEProjectManager() {
        mProjects = new HashMap<>();
        mDataBaseManager = DatabaseManager.getInstance();
    }

    /**
     * The instance is created on the first call. clear() sets it back to null, so the next call
     * builds a fresh manager with an empty cache.
     */
    public static NLEProjectManager getInstance() {
        if (sInstance == null) {
            synchronized (NLEProjectManager.class) {
                if (sInstance == null) {
                    sInstance = new NLEProjectManager();
                }
            }
        }
        return sInstance;
    }

    public void clear() {
        mProjects.clear();
        // Releases the database manager as well, so the next instance fetches it again through
        // DatabaseManager.getInstance().
        mDataBaseManager.release();
        sInstance = null;
    }

    public void deleteNLEProject(String path) {
        mProjects.remove(path);
        ReverseMappingRepository repository = new ReverseMappingRepository();
        repository.deleteAllInProject(path);
        mDataBaseManager.deleteProject(path);
        FileUtils.deleteRecursively(new File(path));
    }

    public NLEProject getNLEProject(String path) {
        return mProjects.get(path);
    }

    public List<NLEProject> getNLEProjectList() {
        // Cleared first so projects no longer in the database drop out of the cache. If two
        // results share a path, the later one wins.
        mProjects.clear();
        List<NLEProject> results = mDataBaseManager.queryProjects();
        for (NLEProject nleProject: results) {
            mProjects.put(nleProject.getPath(), nleProject);
        }
        return results;
    }

    public NLEProject newProject(String path) {
        NLEClipManager.getInstance().InitClipManager();
        NLEProject project = new NLEProject();
        // setPath runs before insertProject, so the project passed to the database already carries
        // the derived XML, cover and export paths.
        project.setPath(path);
        mProjects.put(path, project);
        mDataBaseManager.insertProject(project);

        // 重置参数
        int transitionDuration = PreferenceStore.getInt("transition_duration", 1000000);
        // The transition duration falls back to 1000000 when no transition_duration preference is
        // stored. Both apply-all flags are reset to false on every new project, and image motion
        // follows photo_motion, which defaults to false.
        NLEConfig.setTransitionDuration(transitionDuration);
        NLEConfig.setTransitionApplyAll(false);
        NLEConfig.setFilterApplyAll(false);
        boolean isPhotoMotion = PreferenceStore.getBoolean("photo_motion", false);
        NLEConfig.setImageMotion(isPhotoMotion);

        return project;
    }

    public void updateNLEProject(NLEProject nleProject) {
        mDataBaseManager.updateProject(nleProject);
    }
}
