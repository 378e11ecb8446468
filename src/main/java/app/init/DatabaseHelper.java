/*
 * Holds the app's single greenDAO session and opens it lazily. setApplication must be called
 * before the database can open. Each getInstance call retries initDatabase, so the first call
 * after the application is set opens the file and builds the session. queryAsync runs list queries
 * on an async session and reports them through a callback. DbUpgradeHelper migrates four DAO
 * tables when the schema version changes.
 */
package app.init;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cydalin.common.log.LogManager;
import com.cydalin.common.permissions.ResultCallback;
import com.cydalin.vlogit.greendao.ClipResourceColumnDao;
import com.cydalin.vlogit.greendao.ClipReverseMappingDao;
import com.cydalin.vlogit.greendao.DownloadRequestColumnDao;
import com.cydalin.vlogit.greendao.FileBlockRequestColumnDao;
import com.cydalin.vlogit.greendao.VlogDaoMaster;
import com.cydalin.vlogit.greendao.VlogDaoSession;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.Query;

import java.util.List;

/**
 * This class operate greenDAO database.
 */
public class DatabaseHelper {
	/**
	 * Null until initDatabase succeeds; getDaoSession and queryAsync return or use it as is.
	 */
	private VlogDaoSession daoSession;
	private Application application;
	private Object lock = new Object();
	/**
	 * Volatile so the unlocked check in initDatabase sees a finished setup made on another thread.
	 */
	private volatile boolean initialized = false;

	private DatabaseHelper() {
	}

	public static DatabaseHelper getInstance() {
		DatabaseHelper helper = DatabaseHolder.instance;
		helper.initDatabase();
		return helper;
	}

	private static class DatabaseHolder {
		private static final DatabaseHelper instance = new DatabaseHelper();
	}

	public VlogDaoSession getDaoSession() {
		return daoSession;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * The first check skips the lock once setup is done, and the check under the lock lets only
	 * one thread open the database. With no application it returns and leaves initialized false,
	 * so a later call can retry.
	 */
	public void initDatabase() {
		if (initialized) {
			return;
		}
		synchronized (lock) {
			if (initialized || application == null) {
				return;
			}
			String dbFile = "ws-vlogit-db";
			Database db = new DbUpgradeHelper(application, dbFile, null).getWritableDb();
			VlogDaoMaster daoMaster = new VlogDaoMaster(db);
			daoSession = daoMaster.newSession();
			initialized = true;
		}
	}

	public <T> void queryAsync(Query<?> query, boolean onMainThread, final ResultCallback<T> callback) {
		AsyncSession asyncSession = daoSession.startAsyncSession();
		AsyncOperationListener queryListener = new AsyncOperationListener() {
			@Override
			public void onAsyncOperationCompleted(AsyncOperation operation) {
				Object data = operation.getResult();
				// A null or non-list result reaches onSuccess as null. A list is cast to T without
				// a check.
				if (data != null && data instanceof List) {
					callback.onSuccess((T) data);
				} else {
					callback.onSuccess(null);
				}
			}
		};
		// Picks whether the callback runs on the main thread or on the async session's own thread.
		if (onMainThread) {
			asyncSession.setListenerMainThread(queryListener);
		} else {
			asyncSession.setListener(queryListener);
		}
		asyncSession.queryList(query);
	}

	private static class DbUpgradeHelper extends VlogDaoMaster.DevOpenHelper {
		public DbUpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogManager.info("GreenDaoUpdater", "Upgrading schema from version " + oldVersion + " to " + newVersion);
			MigrationHelper.migrate(db, ClipReverseMappingDao.class, ClipResourceColumnDao.class,
					DownloadRequestColumnDao.class, FileBlockRequestColumnDao.class);
		}
	}
}
