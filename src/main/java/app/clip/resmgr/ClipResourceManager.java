/*
 * Keeps an in-memory list of clip resources in step with a database repository, a directory tree
 * under external storage and a remote store, and drives downloads and in-app purchases for them.
 * Public request methods run on a four-thread executor; each first loads the remote-config store
 * and the database rows once, guarded by flags. It then compares stored version numbers with
 * remote ones to decide whether to refetch, merges results into the shared list under
 * resourceLock, persists them and assigns load states by permission. Results and listener
 * notifications are posted to the main looper, with listeners held as weak references. init must
 * run before any request, because config loading reads the stored Application; when the last
 * activity is destroyed, downloads are released and all cached state is reset.
 */
package app.clip.resmgr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.download.DownloadManagerImpl;
import app.download.api.DownloadException;
import app.download.api.DownloadManager;
import app.result.ActivityResultHandler;
import app.billing.BillingManager;
import app.clip.ClipResourceRepository;
import app.user.UserManager;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ClipResourceException;
import com.cydalin.business.clipresource.api.ResourceFilter;
import com.cydalin.business.clipresource.api.ResourceLoadCallback;
import com.cydalin.business.clipresource.api.ResourceMarker;
import com.cydalin.business.clipresource.api.ResourceProgressCallback;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.business.clipresource.bean.ResourceConfig;
import com.cydalin.business.clipresource.bean.ResourceProfile;
import com.cydalin.business.clipresource.bean.ResourceVersion;
import com.cydalin.common.app.ActivityLifecycleAdapter;
import com.cydalin.common.app.ActivityLifecycleListener;
import com.cydalin.common.app.ActivityLifecycleTracker;
import com.cydalin.common.app.AppVersionUtils;
import com.cydalin.common.file.FileUtils;
import com.cydalin.common.json.ConfigStore;
import com.cydalin.common.log.LogManager;
import com.cydalin.common.permissions.ResultCallback;
import com.cydalin.common.permissions.WeakReferenceUtils;
import com.cydalin.vlogit.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages clip resources: local cache, remote sync, downloads and in-app purchases.
 */
public class ClipResourceManager
        implements ResourceMarker, ResourceFilter, DownloadManager.Listener, BillingManager.PurchaseListener {

    private static final String TAG = "ClipResMgr";
    /**
     * Resolved once when the class is initialised; every archive path and every unpacked resource
     * directory is built under it.
     */
    private static final File mallDir = getMallDir();
    /**
     * All success, error and listener callbacks that go through this handler run on the main
     * thread, whichever executor thread produced them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards only the two listener lists, so notifying listeners never waits on the resource list.
     */
    private final Object listenerLock = new Object();
    /**
     * Guards the resource list, the config store and lastSyncTime; it is taken again on the same
     * thread by nested helpers, which Java monitors allow.
     */
    private final Object resourceLock = new Object();
    /**
     * Set once the config store is opened; reset clears it so the next request opens the store
     * again.
     */
    private volatile boolean configLoaded = false;
    /**
     * Set once the list has been filled from the database; reset clears it so the next request
     * reloads the rows.
     */
    private volatile boolean resourcesLoaded = false;
    /**
     * A negative value means no version sync since start or the last reset, which isVersionStale
     * treats as stale.
     */
    private volatile long lastSyncTime = -1;
    private ScheduledExecutorService executor;
    private Application application;
    private final ActivityLifecycleListener activityCallback;
    private final VlogitRepository remoteStore;
    private final DownloadManagerImpl downloader;
    /**
     * Shared cache of every known resource; lookups go by uniqueKey in indexOfResource, or by
     * ClipResource.equals in the sync and merge steps.
     */
    private List<ClipResource> resources;
    private final ClipResourceRepository resourceDao;
    /**
     * Weak references mean a registered listener is not kept alive by this manager; cleared
     * entries are skipped when a snapshot is taken.
     */
    private final List<WeakReference<ResourceProgressCallback>> stateListeners;
    private final List<WeakReference<ResourceLoadCallback>> resourceListeners;
    /**
     * Resource of the purchase flow in progress; startPurchase sets it and onPurchasesSucceeded
     * reads it, so a second startPurchase replaces the first.
     */
    private ClipResource pendingResource;
    private ConfigStore<ResourceConfig> remoteConfigStore;
    private ResultCallback<Purchase> purchaseCallback;
    private ActivityResultHandler activityResultHandler;

    /**
     * Initialization-on-demand holder: the single instance is built the first time InstanceHolder
     * is touched, and JVM class initialisation makes that thread-safe.
     */
    public static ClipResourceManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Copies the live listeners under listenerLock so notifications can run later, outside the
     * lock, while listeners add or remove themselves.
     */
    private List<ResourceLoadCallback> snapshotResourceListeners() {
        List<ResourceLoadCallback> callbacks = new ArrayList<>(resourceListeners.size());
        synchronized (listenerLock) {
            for (WeakReference<ResourceLoadCallback> listenerRef : resourceListeners) {
                ResourceLoadCallback listener = listenerRef.get();
                if (null == listener) {
                    continue;
                }
                callbacks.add(listener);
            }
        }
        return callbacks;
    }

    /**
     * Same snapshot as for resource listeners, taken over the progress-callback list.
     */
    private List<ResourceProgressCallback> snapshotStateListeners() {
        List<ResourceProgressCallback> progressCallbacks = new ArrayList<>(stateListeners.size());
        synchronized (listenerLock) {
            for (WeakReference<ResourceProgressCallback> listenerRef : stateListeners) {
                ResourceProgressCallback listener = listenerRef.get();
                if (null == listener) {
                    continue;
                }
                progressCallbacks.add(listener);
            }
        }
        return progressCallbacks;
    }

    /**
     * Idempotent. It reads application.getFilesDir, so it throws if init has not been called yet.
     */
    private void loadRemoteConfig() {
        synchronized (resourceLock) {
            if (configLoaded) {
                return;
            }
            remoteConfigStore = ConfigStore.getInstance(
                    new File(application.getFilesDir(), "remote_resource_cfg.json").getAbsolutePath(),
                    ResourceConfig.class);
            configLoaded = true;
        }
    }

    /**
     * Idempotent. The flag is checked here and again in replaceResources, so two threads racing
     * here fill the list only once.
     */
    private void loadResourcesFromDb() {
        synchronized (resourceLock) {
            if (resourcesLoaded) {
                return;
            }
            // Reads up to 10000 rows from offset 0 with a null first argument; rows beyond that
            // count are not cached.
            List<ClipResource> datas = resourceDao.queryResources(null, 0, 10000);
            LogManager.debug(TAG, "from db resource: " + datas);
            this.replaceResources(datas);
        }
    }

    private void cancelDownloads() {
        this.downloader.release();
    }

    /**
     * Private, so the only instance is the one InstanceHolder creates.
     */
    private ClipResourceManager() {
        new AtomicInteger(0);

        // Four threads, so several fetch, request and local-scan tasks can run at once; they
        // serialise on resourceLock for shared state.
        executor = Executors.newScheduledThreadPool(4);

        // Registered with the lifecycle tracker in init, not here, so it takes effect only after
        // init.
        activityCallback = new ActivityLifecycleAdapter() {
            @Override
            public void onFirstActivityCreated(Activity activity) {
                // Not care
            }

            // Releasing the downloader and then clearing caches and listeners means a later
            // activity starts from the config file and the database again.
            @Override
            public void onAllActivitiesDestroyed(Activity activity) {
                ClipResourceManager.this.cancelDownloads();
                ClipResourceManager.this.reset();
            }
        };
        remoteStore = new VlogitRepository();

        downloader = new DownloadManagerImpl();

        resources = new ArrayList<>();
        resourceDao = new ClipResourceRepository();
        stateListeners = new ArrayList<>();
        resourceListeners = new ArrayList<>();
    }

    /**
     * Empty input returns before touching the database. Each resource gets start index -1 and
     * every profile item a usedCount of 0; the rows are written back with insertAll, so they stay
     * in the database in that state. Only after the write are the source paths deleted from disk.
     */
    private void removeResources(List<ClipResource> remove) {
        if (remove.isEmpty()) {
            return;
        }

        for (ClipResource data : remove) {
            data.setStartIndex(-1);

            if (data.getProfile() == null || data.getProfile().items == null) {
                continue;
            }
            for (ResourceProfile.Item item : data.getProfile().items) {
                item.usedCount = 0;
            }
        }
        resourceDao.insertAll(remove);

        for (ClipResource data : remove) {
            FileUtils.deleteFileOrDirectory(data.getSource());
        }
    }

    /**
     * The duration is part of the archive name: uniqueKey "abc" with duration 3 gives
     * mallDir/abc-3.zip, so archives for different durations do not collide.
     */
    private String getResourceZipPath(ClipResource resource) {
        String path = resource.uniqueKey + "-" + resource.getDuration() + ".zip";
        return new File(mallDir, path).getAbsolutePath();
    }

    /**
     * Layout is mallDir/<type label>/<resourceId>. UnknownResource has no directory and gets null,
     * which verifyResourceFiles turns into an IOException.
     */
    private static File getResourceDir(ClipResource data) {
        if (ResourceType.UnknownResource.equals(data.type)) {
            return null;
        }

        String path = data.type.label + File.separator + data.resourceId;
        return new File(mallDir, path);
    }

    private static File getMallDir() {
        return new File(Environment.getExternalStorageDirectory(), "Vlogit/Mall");
    }

    /**
     * Selects resources whose flags are positive. It returns a new list, so callers may sort it
     * without reordering the shared cache.
     */
    private List<ClipResource> getDownloadedResources() {
        synchronized (resourceLock) {
            List<ClipResource> res = new ArrayList<>();
            for (ClipResource resource : resources) {
                if (resource.getFlags() > 0) {
                    res.add(resource);
                }
            }
            return res;
        }
    }

    /**
     * Login is checked per item: -1 when a user is logged in, -2 otherwise.
     */
    private void updateLoginState(List<ClipResource> datas) {
        for (ClipResource data : datas) {
            if (UserManager.getInstance().isLoggedIn()) {
                data.setLoadState(-1);
            } else {
                data.setLoadState(-2);
            }
        }
    }

    /**
     * 合并新的资源并返回
     */
    private ClipResource mergeResource(ClipResource clip) {
        // If the key is not cached, the fetched object itself is appended and returned. Otherwise
        // both are handed to copyBasicFields and the cached instance is returned, so holders of
        // that instance see the same object as before.
        synchronized (resourceLock) {
            int index = this.indexOfResource(clip.uniqueKey);
            if (index < 0) {
                resources.add(clip);
                return clip;
            }

            ClipResource exist = resources.get(index);
            ClipResource.copyBasicFields(clip, exist);
            return exist;
        }
    }

    /**
     * A null resource is ignored. If download throws, the state stays 0 and no listener is
     * notified.
     */
    public void downloadResource(ClipResource res) throws DownloadException {
        if (res == null) {
            return;
        }

        String zipPath;
        synchronized (resourceLock) {
            // lastIndex is set to the duration here and copied into startIndex by onComplete once
            // the archive unpacks.
            res.setLastIndex(res.getDuration());
            zipPath = getResourceZipPath(res);
            res.setLoadState(0);
        }

        // The remote URL passed here is the value findResourceById matches when the downloader
        // reports progress, errors and completion.
        downloader.download(res.getRemoteUrl(), zipPath, res.getCoverPath());

        // Listeners hear state 0 only after the download was handed off without an exception.
        notifyStateListeners(res, 0);
    }

    /**
     * Runs only before the first load. A null list leaves the cache empty but still marks it
     * loaded, so the database is not queried again.
     */
    private void replaceResources(List<ClipResource> datas) {
        synchronized (resourceLock) {
            if (resourcesLoaded) {
                return;
            }
            resources.clear();
            if (datas != null) {
                resources.addAll(datas);
            }
            resourcesLoaded = true;
        }
    }

    /**
     * Copying lastVersion into baseInfoVersion makes needsRemoteRefresh return false until
     * updateVersions records a newer lastVersion. It also stores the current app version code and
     * saves the config. A null type selects the featured entry.
     */
    private void markVersionSynced(ResourceType resourceType) {
        ResourceConfig config = remoteConfigStore.getConfig();
        ResourceConfig.VersionInfo versionInfo = getVersionInfo(resourceType, config);
        if (null == versionInfo) {
            return;
        }

        // Sync the remote version to local
        versionInfo.baseInfoVersion = versionInfo.lastVersion;
        config.mapping_app_ver = AppVersionUtils.getVersionCode(application, application.getPackageName());

        remoteConfigStore.save();
    }

    /**
     * 初始化操作
     */
    public void init(Application context) {
        application = context;
        mallDir.mkdirs();
        downloader.addListener(this);
        ActivityLifecycleTracker.getInstance().addListener(this.activityCallback);
    }

    /**
     * Only lastVersion changes here; baseInfoVersion changes in markVersionSynced after a fetch
     * succeeds. Example: base 3, remote 5 stores lastVersion 5, so needsRemoteRefresh returns true
     * until the list is fetched and marked synced.
     */
    private void updateVersions(List<ResourceVersion> versions) {
        synchronized (resourceLock) {
            ResourceConfig config = remoteConfigStore.getConfig();
            config.mapping_app_ver = AppVersionUtils.getVersionCode(application, application.getPackageName());
            for (ResourceVersion version : versions) {
                ResourceType resType = ResourceType.fromLabel(version.name);
                // A name that maps to no type is kept only when it equals "featured", ignoring
                // case; the null type then selects the featured entry in getVersionInfo.
                if (resType == null && !"featured".equalsIgnoreCase(version.name)) {
                    continue;
                }

                ResourceConfig.VersionInfo info = getVersionInfo(resType, config);
                if (null == info) {
                    continue;
                }
                info.lastVersion = version.version;
                info.name = version.name;
            }
            remoteConfigStore.setConfig(config);
            // Starts the one-minute window that isVersionStale measures.
            lastSyncTime = System.currentTimeMillis();
        }
    }

    /**
     * With an empty purchase history the states set by the caller stay as they are; otherwise each
     * resource is matched against the history.
     */
    private void refreshPurchases(List<ClipResource> datas) {
        synchronized (resourceLock) {
            List<PurchaseHistoryRecord> histories = BillingManager.getInstance().getHistoryRecords();
            if (CollectionUtils.isEmpty(histories)) {
                return;
            }
            for (ClipResource res : datas) {
                applyPurchaseState(histories, res);
            }
        }
    }

    /**
     * Resources already at -1 or -4 keep their state; the rest get -3 before the purchase history
     * is consulted, which may set them to -1 again.
     */
    private void markUnpurchased(List<ClipResource> payDatas) {
        if (payDatas.isEmpty()) {
            return;
        }
        for (ClipResource data : payDatas) {
            int state = data.getLoadState();
            if (state == -1 || state == -4) {
                continue;
            }
            data.setLoadState(-3);
        }
        refreshPurchases(payDatas);
    }

    /**
     * checkDownloadedFiles runs over the whole list before the lock is taken, so resources whose
     * files fail verification are reset and reported first.
     */
    private void dispatchByPayType(List<ClipResource> remote) {
        checkDownloadedFiles(remote);
        synchronized (resourceLock) {
            // Group by payment type
            List<ClipResource> freeDatas = new ArrayList<>();
            List<ClipResource> payDatas = new ArrayList<>();
            List<ClipResource> loginDatas = new ArrayList<>();
            for (ClipResource data : remote) {
                // Resources for which ClipResource.isInRange(loadState) holds keep their state and
                // are not regrouped.
                if (ClipResource.isInRange(data.getLoadState())) {
                    continue;
                }
                if (data.isSelected()) {
                    // .noMedia file for selected resource
                    createNoMediaFile(data);

                    // Selected resources get -4 when isAfterStart holds and 100 otherwise, and
                    // skip the permission grouping.
                    if (data.isAfterStart()) {
                        data.setLoadState(-4);
                    } else {
                        data.setLoadState(100);
                    }
                    continue;
                }

                // Permissions other than these three leave the resource's state untouched.
                switch (data.getPermission()) {
                    case Free:
                        freeDatas.add(data);
                        break;
                    case Pay:
                        payDatas.add(data);
                        break;
                    case LoginAllowed:
                        loginDatas.add(data);
                        break;
                }
            }

            markPending(freeDatas);
            updateLoginState(loginDatas);
            markUnpurchased(payDatas);
        }
    }

    /**
     * Used for the featured list, where the type is null. Positive-flag resources absent from the
     * response get flags -1 and are persisted. Responses matched by equals update the cached
     * instance and take the response's flags; unmatched ones are appended and inserted. It returns
     * the positive-flag resources sorted ascending by flags, and notifies listeners only when
     * something changed.
     */
    private List<ClipResource> syncResources(List<ClipResource> resp) {
        synchronized (resourceLock) {
            List<ClipResource> downloadedResources = this.getDownloadedResources();
            List<ClipResource> entries = new ArrayList<>(resp.size());
            List<ClipResource> updates = new ArrayList<>(resp.size());
            // Mark downloaded resources that are missing from the response
            for (ClipResource data : downloadedResources) {
                if (!resp.contains(data)) {
                    data.setFlags(-1);
                    updates.add(data);
                }
            }

            for (ClipResource newRes : resp) {
                // indexOf relies on ClipResource.equals, not uniqueKey, to pair a response entry
                // with its cached instance.
                int index = resources.indexOf(newRes);
                if (index < 0) {
                    // No cache, add to list
                    entries.add(newRes);
                } else {
                    ClipResource oldRes = resources.get(index);
                    ClipResource.copyAllFields(newRes, oldRes);
                    oldRes.setFlags(newRes.getFlags());
                    updates.add(oldRes);
                }
            }

            if (entries.size() > 0) {
                resources.addAll(entries);
                resourceDao.insertAll(entries);
            }
            if (updates.size() > 0) {
                this.resourceDao.insertAll(updates);
            }

            // Marks the featured version entry as synced.
            markVersionSynced(null);

            List<ClipResource> loaded = getDownloadedResources();
            // Ensure sort order for remote resources
            Collections.sort(loaded, this.getComparator(null));
            if (updates.size() > 0 || entries.size() > 0) {
                this.notifyResourceListeners(loaded, null);
            }
            return loaded;
        }
    }

    /**
     * A missing resource needs a fetch. Otherwise the cache is used only when level is
     * non-negative and at least the duration: level 5 with duration 5 gives false, level 4 with
     * duration 5 gives true.
     */
    private boolean needsUpdate(ClipResource exists) {
        if (exists == null) {
            return true;
        }

        int level = exists.getLevel();
        return level >= 0 && level >= exists.getDuration()
                ? false : true;
    }

    /**
     * A newer app version code than the stored one wipes the config and all database rows and
     * forces a fetch. Missing version info or a negative baseInfoVersion also forces one.
     * Otherwise the result is lastVersion > baseInfoVersion, e.g. base 3 and last 5 gives true,
     * equal values give false.
     */
    private boolean needsRemoteRefresh(ResourceType type) {
        synchronized (resourceLock) {
            ResourceConfig config = this.remoteConfigStore.getConfig();
            int appVer = AppVersionUtils.getVersionCode(application, application.getPackageName());
            if (appVer > config.mapping_app_ver) {
                clearAll();
                return true;
            }
            ResourceConfig.VersionInfo versionInfo = getVersionInfo(type, config);
            if (versionInfo == null || versionInfo.baseInfoVersion < 0) {
                return true;
            }

            return versionInfo.lastVersion > versionInfo.baseInfoVersion;
        }
    }

    /**
     * Unlike requestResources, success and any escaped exception reach the callback on the
     * executor thread, not the main thread.
     */
    public void fetchResources(ResourceType type, ResultCallback<List<ClipResource>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadLocalResources(type, callback);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Throws when the directory is null or missing, when the profile or its items are null, or
     * when any non-empty sh, icon, res or cfg path of an item names a file absent under the
     * directory. An empty item list passes.
     */
    private void verifyResourceFiles(ClipResource resource, File resDir) throws IOException {
        if (null == resDir || !resDir.exists()) {
            throw new IOException("Missing resource " + resource.uniqueKey);
        }

        if (null == resource.getProfile() || null == resource.getProfile().items) {
            throw new IOException("Missing config path for " + resource.uniqueKey);
        }

        for (ResourceProfile.Item item : resource.getProfile().items) {
            if (item.sh != null && item.sh.length() > 0 && !new File(resDir, item.sh).exists()) {
                throw new IOException("Missing sh file for res: " + resource.uniqueKey);
            }

            if (item.icon != null && item.icon.length() > 0 && !new File(resDir, item.icon).exists()) {
                throw new IOException("Missing icon file for res: " + resource.uniqueKey);
            }

            if (item.res != null && item.res.length() > 0 && !new File(resDir, item.res).exists()) {
                throw new IOException("Missing res file for res: " + resource.uniqueKey);
            }

            if (item.cfg != null && item.cfg.length() > 0 && !new File(resDir, item.cfg).exists()) {
                throw new IOException("Missing cfg file for res: " + resource.uniqueKey);
            }
        }
    }

    /**
     * resourceType must be non-null, since its label names the directory scanned.
     */
    private void loadLocalResources(ResourceType resourceType, ResultCallback<List<ClipResource>> callback) {
        loadRemoteConfig();

        loadResourcesFromDb();

        File dir = new File(mallDir, resourceType.label);
        File[] subDirs = dir.listFiles();

        List<ClipResource> successList = new ArrayList<>();
        // A missing or empty type directory reports success with an empty list.
        if (subDirs == null || subDirs.length <= 0) {
            if (null != callback) {
                callback.onSuccess(successList);
            }
            return;
        }

        synchronized (resourceLock) {
            // The resources which was deleted
            List<ClipResource> removed;

            removed = new ArrayList<>(subDirs.length);

            for (File subDir : subDirs) {
                if (subDir.isFile()) {
                    continue;
                }

                // The directory name is the unique part that buildKey combines with the type to
                // find the cached resource.
                String unique = subDir.getName();
                ClipResource resource = findResource(resourceType, unique);
                // Subdirectories with no cached resource, or whose resource is not selected, are
                // left untouched on disk.
                if (resource == null || !resource.isSelected()) {
                    continue;
                }

                resource.setSource(subDir.getAbsolutePath());

                // Reload profile file
                File configFile = new File(subDir, "config.json");
                // The profile is read from config.json only when it is absent, so a cached profile
                // is not overwritten.
                if ((resource.getProfile() == null || resource.getProfile().items == null)
                        && configFile.exists()) {
                    ConfigStore<ResourceProfile> configStore =
                            ConfigStore.getInstance(configFile.getAbsolutePath(), ResourceProfile.class);
                    if (configStore != null) {
                        resource.setProfile(configStore.getConfig());
                    }
                }

                try {
                    verifyResourceFiles(resource, subDir);
                } catch (IOException e) {
                    LogManager.warn(TAG, "check failed: " + e);
                    // A failed check sends the resource to removeResources, which resets its row
                    // and deletes its source directory.
                    removed.add(resource);
                    continue;
                }

                createNoMediaFile(resource);
                successList.add(resource);
            }

            removeResources(removed);
        }

        // Called outside resourceLock, on the executor thread.
        if (null != callback) {
            callback.onSuccess(successList);
        }
    }

    /**
     * Each resource reports its current load state, as set by the earlier steps.
     */
    private void notifyDownloadStates(List<ClipResource> downloadingDatas) {
        for (ClipResource data : downloadingDatas) {
            this.notifyStateListeners(data, data.getLoadState());
        }
    }

    /**
     * Sets -1, the same state given to logged-in and purchased resources.
     */
    private void markPending(List<ClipResource> freeDatas) {
        for (ClipResource data : freeDatas) {
            data.setLoadState(-1);
        }
    }

    /**
     * Clears listeners, the in-memory list, the sync time and both loaded flags; the database rows
     * and files on disk stay.
     */
    public void reset() {
        synchronized (listenerLock) {
            resourceListeners.clear();
            stateListeners.clear();
        }

        synchronized (resourceLock) {
            resources.clear();
            lastSyncTime = -1;

            configLoaded = false;
            resourcesLoaded = false;
        }
    }

    /**
     * Returns a new list, so callers may sort or edit it without touching the shared cache.
     */
    private List<ClipResource> getResourcesByType(ResourceType type) {
        synchronized (resourceLock) {
            List<ClipResource> list = new ArrayList<>();
            for (ClipResource resource : resources) {
                if (type.equals(resource.type)) {
                    list.add(resource);
                }
            }
            return list;
        }
    }

    /**
     * A null type sorts ascending by flags, any other type ascending by sortOrder; for example
     * flags 3 and 1 compare as 2, so the resource with flags 1 comes first.
     */
    private Comparator<ClipResource> getComparator(ResourceType type) {
        if (type == null) {
            return new Comparator<ClipResource>() {
                @Override
                public int compare(ClipResource o1, ClipResource o2) {
                    if (o2 == null) {
                        return 1;
                    }
                    return o1.getFlags() - o2.getFlags();
                }
            };
        }
        return new Comparator<ClipResource>() {
            @Override
            public int compare(ClipResource o1, ClipResource o2) {
                if (o2 == null) {
                    return 1;
                }
                return o1.getSortOrder() - o2.getSortOrder();
            }
        };
    }

    /**
     * Builds the key with ClipResource.buildKey and scans the list linearly; null means no cached
     * resource has that key.
     */
    public ClipResource findResource(ResourceType type, String unique) {
        synchronized (resourceLock) {
            int index = indexOfResource(ClipResource.buildKey(type, unique));
            if (index < 0) {
                return null;
            }
            return resources.get(index);
        }
    }

    /**
     * Errors, including a missing parent directory, are only logged, so callers go on even when
     * the marker file cannot be made.
     */
    private void createNoMediaFile(ClipResource data) {
        try {
            File dir = getResourceDir(data);
            File noMedia = new File(dir, ".nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (Exception e) {
            Log.e(TAG, "error create .nomedia file: " + e);
        }
    }

    /**
     * If lazy loading throws, the call returns silently. An unknown key is ignored. When the
     * cached instance differs from the argument, only its profile is taken; the cached instance is
     * then persisted and listeners hear its current state.
     */
    public void updateResource(ClipResource resource) {
        synchronized (resourceLock) {
            try {
                loadRemoteConfig();
                loadResourcesFromDb();
            } catch (Exception e) {
                return;
            }
            int index = indexOfResource(resource.uniqueKey);
            if (index >= 0) {
                ClipResource data = resources.get(index);
                if (data != resource) {
                    data.setProfile(resource.getProfile());
                }
                try {
                    resourceDao.insertOne(data);
                    notifyStateListeners(data, data.getLoadState());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the config with a fresh ResourceConfig and deletes every row; needsRemoteRefresh
     * calls it when the app version rises.
     */
    private void clearAll() {
        synchronized (resourceLock) {
            remoteConfigStore.setConfig(new ResourceConfig());
            resourceDao.deleteAll();
        }
    }

    /**
     * Verifies the local files of the given resources and drops the broken ones.
     */
    private void checkDownloadedFiles(List<ClipResource> datas) {
        // The source is set before verification so that removeResources deletes the expected
        // directory for a broken resource; an UnknownResource yields a null directory and counts
        // as broken.
        List<ClipResource> broken = new ArrayList<>(datas.size());
        for (ClipResource data : datas) {
            try {
                File dir = getResourceDir(data);
                if (dir != null) {
                    data.setSource(dir.getAbsolutePath());
                }
                verifyResourceFiles(data, dir);
            } catch (IOException e) {
                broken.add(data);
            }
        }
        removeResources(broken);
        // Listeners hear each broken resource's state after its row has been reset.
        notifyDownloadStates(broken);
    }

    /**
     * Null listeners are ignored, and a listener already registered is not added twice.
     */
    public void addStateListener(ResourceProgressCallback listener) {
        if (listener == null) {
            return;
        }
        synchronized (listenerLock) {
            if (WeakReferenceUtils.indexOf(stateListeners, listener) < 0) {
                stateListeners.add(new WeakReference<>(listener));
            }
        }
    }

    /**
     * Removes only the entry at the index WeakReferenceUtils.indexOf reports; an unregistered
     * listener is a no-op.
     */
    public void removeStateListener(ResourceProgressCallback listener) {
        synchronized (listenerLock) {
            int index = WeakReferenceUtils.indexOf(stateListeners, listener);
            if (index < 0) {
                return;
            }
            stateListeners.remove(index);
        }
    }

    /**
     * Same rules as addStateListener: null ignored, no duplicates.
     */
    public void addResourceListener(ResourceLoadCallback listener) {
        if (listener == null) {
            return;
        }
        synchronized (listenerLock) {
            if (WeakReferenceUtils.indexOf(resourceListeners, listener) < 0) {
                resourceListeners.add(new WeakReference<>(listener));
            }
        }
    }

    public void removeResourceListener(ResourceLoadCallback listener) {
        synchronized (listenerLock) {
            int index = WeakReferenceUtils.indexOf(resourceListeners, listener);
            if (index < 0) {
                return;
            }
            resourceListeners.remove(index);
        }
    }

    /**
     * A null type requests the featured list. Failures inside loadRemoteResources are posted to
     * the main thread; only exceptions escaping it reach the callback on the executor thread.
     */
    public void requestResources(ResourceType type, int startIndex, int loadSize, boolean refresh,
                                 ResultCallback<List<ClipResource>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadRemoteResources(type, refresh, startIndex, loadSize, callback);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * A null type is rejected on the calling thread before any work is queued.
     */
    public void requestResource(ResourceType type, String id, boolean refresh,
                                ResultCallback<ClipResource> callback) {
        if (type == null) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("Invalid type"));
            }
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The whole task, including the remote detail fetch when needed, runs while
                // holding resourceLock, so other resource operations wait on it.
                synchronized (resourceLock) {
                    try {
                        loadRemoteConfig();
                        loadResourcesFromDb();
                        ClipResource resource = findResource(type, id);
                        boolean isNew = resource == null;
                        if (needsUpdate(resource)) {
                            ClipResource fetched = remoteStore.fetchDetail(type, id);
                            resource = mergeResource(fetched);
                            // Setting level to the duration makes needsUpdate return false next
                            // time, so the cached copy is used until the duration changes.
                            resource.setLevel(resource.getDuration());
                            if (isNew) {
                                resourceDao.insertOne(resource);
                            } else {
                                resourceDao.insertOne(resource);
                            }
                        }
                        // Runs the same file check and permission-based state assignment as list
                        // requests, for this single resource.
                        dispatchByPayType(Collections.singletonList(resource));
                        if (callback != null) {
                            final ClipResource result = resource;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(result);
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogManager.error(TAG, "req[type=" + type.label + ", id=" + id + "] failed: " + e);
                        if (callback == null) {
                            return;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Null selects featured; TextResource maps to style, FilterResource to filter and
     * StickerResource to sticker. Other types get null, which needsRemoteRefresh treats as needing
     * a fetch and the version updates skip.
     */
    private ResourceConfig.VersionInfo getVersionInfo(ResourceType type, ResourceConfig config) {
        if (type == null) {
            return config.featured;
        }
        switch (type) {
            case TextResource:
                return config.style;
            case FilterResource:
                return config.filter;
            case StickerResource:
                return config.sticker;
            default:
                return null;
        }
    }

    /**
     * A null key returns -1 without locking; otherwise it does a linear scan comparing uniqueKey.
     */
    private int indexOfResource(String key) {
        if (key == null) {
            return -1;
        }
        synchronized (resourceLock) {
            for (int index = 0; index < resources.size(); index++) {
                if (key.equals(resources.get(index).uniqueKey)) {
                    return index;
                }
            }
            return -1;
        }
    }

    /**
     * Step order: lazy loads, version check, optional remote fetch, local fallback, state
     * assignment, then a posted callback. A failed version fetch only blocks the remote fetch; the
     * cached list is still returned.
     */
    private void loadRemoteResources(ResourceType type, boolean refresh, int startIndex, int loadSize,
                                     ResultCallback<List<ClipResource>> callback) {
        loadRemoteConfig();
        loadResourcesFromDb();
        synchronized (resourceLock) {
            try {
                IOException error = null;
                boolean versionReady;
                if (isVersionStale(refresh)) {
                    try {
                        updateVersions(remoteStore.fetchVersions());
                        versionReady = true;
                    } catch (IOException e) {
                        error = e;
                        LogManager.error(TAG, "req version failed: " + error);
                        versionReady = false;
                    }
                } else {
                    versionReady = true;
                }

                // Fall back to the cached resources unless the remote fetch succeeds
                boolean useLocal = true;
                List<ClipResource> list = new ArrayList<>(0);
                // When versions are ready and the stored versions say a fetch is needed, the given
                // page is fetched; a null type goes through syncResources, any other type through
                // mergeByType.
                if (versionReady && needsRemoteRefresh(type)) {
                    try {
                        List<ClipResource> fetched = fetchRemote(type, startIndex, loadSize);
                        list = type == null ? syncResources(fetched) : mergeByType(type, fetched);
                        useLocal = false;
                    } catch (IOException e) {
                        error = e;
                        LogManager.error(TAG, "req res[" + type + "] failed: " + error);
                    }
                }
                // Used when no fetch was needed or the fetch failed; the cached list is sorted
                // with the same comparator the merge paths use.
                if (useLocal) {
                    list = selectResources(type);
                    Collections.sort(list, getComparator(type));
                }
                // Errors surface only when nothing can be shown. For example, offline with 3
                // cached filters the callback gets those 3; offline with none it gets the
                // IOException.
                if (list.isEmpty() && error != null) {
                    throw error;
                }
                dispatchByPayType(list);
                if (callback != null) {
                    final List<ClipResource> result = list;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            } catch (Exception e) {
                LogManager.error(TAG, "req[type=" + (type == null ? "non" : type.label)
                        + "] resource failed: " + e);
                if (callback == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e);
                    }
                });
            }
        }
    }

    /**
     * A null type selects the positive-flag resources, matching what syncResources returns for the
     * featured list.
     */
    private List<ClipResource> selectResources(ResourceType type) {
        if (type == null) {
            return getDownloadedResources();
        } else {
            return getResourcesByType(type);
        }
    }

    /**
     * Treats the fetched list as the complete set for the type: cached entries of that type
     * missing from it are removed from memory and deleted from the database by key. Matches take
     * all fields and the sort order of the fetched entry; new entries are appended and inserted.
     * Listeners are notified only when something was added, updated or removed.
     */
    private List<ClipResource> mergeByType(ResourceType type, List<ClipResource> fetched) {
        synchronized (resourceLock) {
            List<ClipResource> existing = getResourcesByType(type);

            List<ClipResource> remove = new ArrayList<>(resources.size());
            for (ClipResource data : existing) {
                if (!fetched.contains(data)) {
                    remove.add(data);
                }
            }

            List<ClipResource> entries = new ArrayList<>(fetched.size());
            List<ClipResource> updates = new ArrayList<>(fetched.size());
            for (ClipResource data : fetched) {
                int oldIndex = existing.indexOf(data);
                if (oldIndex < 0) {
                    entries.add(data);
                    continue;
                }

                ClipResource exist = existing.get(oldIndex);
                ClipResource.copyAllFields(data, exist);
                exist.setSortOrder(data.getSortOrder());
                updates.add(exist);
            }

            if (remove.size() > 0) {
                existing.removeAll(remove);
                resources.removeAll(remove);
                resourceDao.deleteByKeys(remove);
            }

            if (entries.size() > 0) {
                existing.addAll(entries);
                resources.addAll(entries);
                resourceDao.insertAll(entries);
            }
            if (updates.size() > 0) {
                resourceDao.insertAll(updates);
            }

            // Marks this type's version as synced, so needsRemoteRefresh returns false until a
            // newer version is recorded.
            markVersionSynced(type);

            List<ClipResource> res = getResourcesByType(type);
            Collections.sort(res, this.getComparator(type));
            if (updates.size() > 0 || entries.size() > 0 || remove.size() > 0) {
                notifyResourceListeners(res, type);
            }

            return res;
        }
    }


    /**
     * Matches the id against each resource's remote URL, the value downloadResource passes to the
     * downloader.
     */
    private ClipResource findResourceById(String id) {
        if (id == null) {
            return null;
        }
        synchronized (resourceLock) {
            for (ClipResource resource : resources) {
                if (id.equals(resource.getRemoteUrl())) {
                    return resource;
                }
            }
        }
        return null;
    }

    /**
     * A null type fetches the featured page; otherwise the list page for that type.
     */
    private List<ClipResource> fetchRemote(ResourceType resourceType, int startIndex, int loadSize)
            throws IOException {
        if (resourceType == null) {
            return remoteStore.fetchFeatured(startIndex, loadSize);
        } else {
            return remoteStore.fetchResourceList(resourceType, startIndex, loadSize);
        }
    }

    /**
     * Progress is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
     */
    @Override
    public void onProgress(final String resourceId, int progress) {
        LogManager.debug(TAG, resourceId + " download progress: " + progress);
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }

        final ClipResource resource;
        int notify = 0;
        synchronized (resourceLock) {
            resource = findResourceById(resourceId);
            // Downloading resource may be deleted already
            if (resource == null || resource.getLoadState() < 0) {
                return;
            }
            // 进度变更了才通知
            if (progress - resource.getLoadState() >= 1) {
                notify = 1;
            }
            resource.setLoadState(progress);
        }
        // Notifies outside resourceLock, after the state is stored.
        if (notify == 1) {
            notifyStateListeners(resource, progress);
        }
    }

    /**
     * An unknown id is ignored; otherwise the state becomes -101 and listeners are told.
     */
    @Override
    public void onError(String resourceId, Exception e) {
        LogManager.error(TAG, resourceId + " download failed: " + e);
        ClipResource resource = null;
        synchronized (resourceLock) {
            resource = findResourceById(resourceId);
            if (resource != null) {
                resource.setLoadState(-101);
            }
        }
        if (resource != null) {
            notifyStateListeners(resource, -101);
        }
    }

    /**
     * Unzips the archive into the resource's directory and adds a .nomedia marker. An unzip
     * failure sets -102 and keeps the archive. A config.json without profile items deletes the
     * directory and sets -103. On success startIndex takes the lastIndex recorded at download
     * start, the state becomes 100, the row is saved and the archive is deleted.
     */
    @Override
    public void onComplete(String resourceId, String dstPath) {
        LogManager.debug(TAG, resourceId + " download finished, dstPath: " + dstPath);
        ClipResource resource = null;
        synchronized (resourceLock) {
            resource = findResourceById(resourceId);
            if (resource != null) {
                File archivedir = getResourceDir(resource);
                try {
                    FileUtils.unzip(new File(dstPath), archivedir);
                    File noMedia = new File(archivedir, ".nomedia");
                    if (!noMedia.exists()) {
                        noMedia.createNewFile();
                    }
                } catch (IOException e) {
                    LogManager.error(TAG, "unzip file err: " + e);
                    resource.setLoadState(-102);
                    this.notifyStateListeners(resource, -102);
                    return;
                }

                ConfigStore<ResourceProfile> configStore =
                        ConfigStore.getInstance(new File(archivedir, "config.json").getAbsolutePath(), ResourceProfile.class);
                if (configStore != null) {
                    resource.setProfile(configStore.getConfig());
                }
                if (!resource.hasProfileItems()) {
                    LogManager.error(TAG, "parse file err: ");
                    FileUtils.deleteDirectory(archivedir);
                    resource.setLoadState(-103);
                    this.notifyStateListeners(resource, -103);
                    return;
                }

                resource.setStartIndex(resource.getLastIndex());
                resource.setLoadState(100);
                resourceDao.insertOne(resource);

                FileUtils.deleteFile(new File(dstPath));
            }
        }
        if (resource != null) {
            // The success notice is posted outside resourceLock; the failure notices above are
            // posted while it is held, which only queues them.
            notifyStateListeners(resource, 100);
        }
    }

    /**
     * The snapshot is taken on the calling thread. Each listener runs in its own try block on the
     * main thread, so one failing listener does not stop the rest.
     */
    private void notifyResourceListeners(final List<ClipResource> resources, final ResourceType categoryKey) {
        final List<ResourceLoadCallback> snapshot = this.snapshotResourceListeners();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ResourceLoadCallback listener : snapshot) {
                    try {
                        listener.onLoaded(resources, categoryKey);
                    } catch (Exception e) {
                        LogManager.warn(TAG, "The Listener execute err: " + Log.getStackTraceString(e));
                    }
                }
            }
        });
    }

    /**
     * Same pattern as notifyResourceListeners, delivering a single resource and its state value.
     */
    private void notifyStateListeners(final ClipResource resource, final int progress) {
        final List<ResourceProgressCallback> snapshot = snapshotStateListeners();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ResourceProgressCallback listener : snapshot) {
                    try {
                        listener.onProgress(resource, progress);
                    } catch (Exception e) {
                        LogManager.warn(TAG, "The state Listener execute err: " + Log.getStackTraceString(e));
                    }
                }
            }
        });
    }

    /**
     * Never synced since the last reset is always stale. Otherwise it is stale only when a refresh
     * is requested and more than 60000 ms have passed: synced 30 s ago with refresh gives false,
     * 90 s ago gives true.
     */
    private boolean isVersionStale(boolean remote) {
        synchronized (resourceLock) {
            if (lastSyncTime < 0) {
                return true;
            }
            long duration = System.currentTimeMillis() - lastSyncTime;
            return remote && duration > 60000L;
        }
    }

// ============================================================================================================================//
//==================================== [ 支付模块 ] ============================================================================//
//=============================================================================================================================//

    /**
     * 支付模块
     */
    public void startPurchase(final Activity activity, final ClipResource res,
                              com.android.billingclient.api.SkuDetails skuDetails, int reqCode, ResultCallback<Purchase> loadStatus)
            throws ClipResourceException {

        // res is dereferenced for logging before the activity is checked.
        LogManager.debug(TAG, "startPurchaseFlow: res.id=" + res.getHash());
        // A null activity returns silently, without an exception or callback.
        if (null == activity) {
            return;
        }

        if (!BillingManager.getInstance().isReady()) {
            throw new ClipResourceException("Must call this before bindInAppBilling, and call unbindInAppBilling after you do not need it");
        }
        if (res.getHash() == null || skuDetails == null) {
            throw new ClipResourceException("Invalid sku for resource: " + res);
        }

        // The pending resource and callback are stored and this manager registered before the flow
        // starts, so results arriving from the flow find them set. Any failure while launching is
        // rethrown as ClipResourceException.
        try {
            this.pendingResource = res;
            this.purchaseCallback = loadStatus;
            BillingManager.getInstance().addPurchaseListener(this);
            BillingManager.getInstance().launchBillingFlow2(skuDetails, activity);
        } catch (Exception e) {
            throw new ClipResourceException("Launch purchase flow failed: " + e);
        }

    }

    /**
     * 支付成功的消息
     */
    @Override
    public void onPurchasesSucceeded(List<Purchase> purchases) {
        // With no pending resource, or an empty purchase list, the callback is not called.
        // Otherwise the pending resource gets -1, the callback gets the first purchase, and every
        // purchase is acknowledged with only the response logged.
        LogManager.debug(TAG, "onPaySuccess");
        if (pendingResource == null) {
            return;
        }

        if (CollectionUtils.isEmpty(purchases)) {
            return;
        }
        LogManager.debug(TAG, "onPaySuccess:  " + pendingResource.getHash() + " onPaySuccess!");
        synchronized (resourceLock) {
            // 设置一个默认的值
            pendingResource.setLoadState(-1);
            this.notifyStateListeners(pendingResource, pendingResource.getLoadState());
        }
        if (purchaseCallback != null) {
            purchaseCallback.onSuccess(purchases.get(0));
        }

        for (Purchase purchase : purchases) {
            BillingManager.getInstance().acknowledgePurchase2(purchase, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    LogManager.debug(TAG, "consumeAsync:  code=" + result.getResponseCode() + " msg=" + result.getDebugMessage());
                }
            });
        }
    }

    /**
     * 支付失败的消息
     */
    @Override
    public void onPurchaseError(int errCode, String errMsg) {
        // The pending resource's state is left unchanged; only the callback is told, with the code
        // and message wrapped in a ClipResourceException.
        LogManager.debug(TAG, "onPayFailed: 购买失败!  errCode=" + errCode + "  errMsg=" + errMsg);
        if (purchaseCallback != null) {
            purchaseCallback.onError(new ClipResourceException("failed result: " + errCode + " " + errMsg));
        }
    }

    /**
     * Stops listening for purchase results.
     */
    @Override
    public void onPurchaseFlowFinished() {
        // Undoes the addPurchaseListener made in startPurchase.
        BillingManager.getInstance().removeListener(this);
    }

    /**
     * 支付的回调地址
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing while activityResultHandler is null; exceptions from the handler are
        // printed and not rethrown.
        if (activityResultHandler == null) {
            return;
        }
        try {
            this.activityResultHandler.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The first history record whose SKU equals the resource hash sets -1; no match sets -3. Null
     * records are skipped, and listeners hear the new state either way.
     */
    private void applyPurchaseState(List<PurchaseHistoryRecord> histories, ClipResource res) {
        for (PurchaseHistoryRecord h : histories) {
            if (h != null && res.getHash().equals(h.getSku())) {
                res.setLoadState(-1);
                this.notifyStateListeners(res, res.getLoadState());
                return;
            }
        }
        res.setLoadState(-3);
        this.notifyStateListeners(res, res.getLoadState());
    }

    @Override
    public void onPurchaseCancelled() {
        // Only logs; the purchase callback and the pending resource's state are left as they are.
        LogManager.debug(TAG, "onPayCancel: 购买取消!");
    }

    public void onDestroy() {
    }

    /**
     * Holds the single manager; JVM class initialisation builds it exactly once, on first use of
     * getInstance.
     */
    private static class InstanceHolder {
        private static final ClipResourceManager instance = new ClipResourceManager();
    }

}
