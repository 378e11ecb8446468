/*
 * Singleton that runs app start-up once onAppCreated receives the Application. Logging is set up
 * first, then the version is logged, the HTTP client and database helper get the application, and
 * the instance registers itself for activity lifecycle events. After that the clip resource
 * manager is initialized. The render service starts later, when the first activity is created,
 * using the stored application.
 */
package app.init;

import android.app.Activity;
import android.app.Application;

import app.clip.resmgr.ClipResourceManager;
import app.network.HttpClientHolder;

import com.cydalin.common.app.ActivityLifecycleAdapter;
import com.cydalin.common.app.ActivityLifecycleTracker;
import com.cydalin.common.app.AppVersionUtils;
import com.cydalin.common.log.LogManager;
import com.cydalin.fmglib.render.RenderService;
import com.cydalin.vlogit.nle.NLECallerImpl;

public class AppInitializer extends ActivityLifecycleAdapter {
	private static final AppInitializer INSTANCE = new AppInitializer();

	private AppInitializer() {
	}

	public static AppInitializer getInstance() {
		return INSTANCE;
	}

	private Application application;

	/**
	 * Must run after initApp stores application, because register is passed that field.
	 */
	private void registerCallbacks() {
		ActivityLifecycleTracker.getInstance().addListener(getInstance());
		ActivityLifecycleTracker.getInstance().register(application);
	}

	public void onAppCreated(Application base) {
		initApp(base);
		initAppModules(base);
	}

	private void initApp(Application base) {
		this.application = base;
		// The logger comes first so that every later step can log.
		initLogger(base);
		logAppVersion(base);
		initReserved(base);
		initBaseComponents(base);
		initDatabaseHelper(base);
		registerCallbacks();
	}

	/**
	 * getInstance calls initDatabase before setApplication runs, so that first call opens nothing;
	 * the database opens on the next getInstance call.
	 */
	private void initDatabaseHelper(Application base) {
		DatabaseHelper.getInstance().setApplication(base);
	}

	private void initReserved(Application base) {
	}

	private void initBaseComponents(Application base) {
		HttpClientHolder.init(base);
	}

	private void initLogger(Application base) {
		LogManager.init(base).load();
		LogManager.getConfig().setLevel(2);
	}

	private void logAppVersion(Application base) {
		// Failure to read the version is only printed, so start-up carries on.
		try {
			int versionCode = AppVersionUtils.getVersionCode(base, base.getPackageName());
			String versionName = AppVersionUtils.getVersionName(base);
			LogManager.info("AppMain", "app created ======= " + versionName + "-" + versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initAppModules(Application base) {
		ClipResourceManager.getInstance().init(base);
	}

	/**
	 * Depends on onAppCreated having stored application; before that, application is null.
	 */
	@Override
	public void onFirstActivityCreated(Activity activity) {
		// 初始化渲染服务
		RenderService.init(application, NLECallerImpl.getInstance());
	}

	@Override
	public void onAllActivitiesDestroyed(Activity activity) {
	}

	@Override
	public void onEnterForeground(Activity activity) {
	}

	@Override
	public void onEnterBackground(Activity activity) {
	}
}
