/*
 * Application class that installs crash logging and starts crash reporting, billing, analytics and
 * preference services when the process starts. It also holds process-wide lists of media clips and
 * paths. A static instance, set in onCreate, gives other code the application and its context. The
 * nested uncaught-exception handler writes each crash's stack trace to a timestamped file, shows
 * the file path in a toast, and then ends the process.
 */
package com.cydalin.vlogit;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cydalin.fmglib.render.RenderService;
import com.cydalin.vlogit.analytics.sparrow.SparrowTracker;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.util.ActivityStack;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import app.billing.BillingManager;
import app.init.AppInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WSApplication extends Application {
	private static final String 	TAG = WSApplication.class.getSimpleName();
    /**
     * Null until onCreate assigns it, so getInstance and getAppContext return null before then,
     * including while AppInitializer.onAppCreated runs.
     */
    private static WSApplication 	instance;
    private List<MediaClip>         dataList;
    private List<MediaClip>         historyList;
    private List<String>			paths;
    /**
     * Created on the first getTracker call; the synchronized getter keeps two threads from
     * creating two trackers.
     */
    private Tracker         tracker;

	private class CrashLogHandler implements Thread.UncaughtExceptionHandler {
		private String logDir;

		public CrashLogHandler() {
			// The trailing separator lets a file name be appended directly to build the log path.
			logDir = StorageUtils.getSubDirectory("Log").append(File.separator).toString();
		}

		private void writeLogFile(File logFile, String logData) {
			FileOutputStream hFile = null;
			try {
				// File names only resolve to seconds, so a second crash within the same second
				// replaces the earlier file.
				if (logFile.exists()) {
					logFile.delete();
				}
				logFile.createNewFile();
				hFile = new FileOutputStream(logFile);
				hFile.write(logData.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (hFile != null) {
					try {
						hFile.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			NotificationManager mNotificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears this app's notifications so they do not stay visible after the process is
			// killed.
			mNotificationManager.cancelAll();

			String logData = Log.getStackTraceString(ex);
			// Locale.US keeps the file name from varying with the device language.
			String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
			File logfile = new File(logDir + date + ".log");
			writeLogFile(logfile, logData);
			Log.e(TAG, "fatal: " + logData);
			// A toast needs a Looper: the crashing thread may have none or be the main thread, so a
			// new thread with its own Looper shows it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(getAppContext(), logfile.getPath().toString(), Toast.LENGTH_SHORT).show();
					Looper.loop();
				}
			}).start();

			SparrowTracker.stop();

			try {
				// 3500 ms gives the LENGTH_SHORT toast time to appear before the process is
				// killed; the finally block ends the process even if the sleep is interrupted.
				Thread.sleep(3500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				ActivityStack.finishAll();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		}
	}

    public static Context getAppContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    public static WSApplication getInstance() {
        return instance;
    }

    public void setPaths(List<String> stringList) {
    	paths = stringList;
	}

	synchronized public Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}
		return tracker;
	}

    public List<String> getPaths() {
        return paths;
    }

    public List<MediaClip> getDataList() {
        // Lazily creates an empty list, so this getter never returns null, unlike getHistoryList
        // and getPaths.
        if (dataList == null) {
            dataList = new ArrayList<MediaClip>();
        }
        return dataList;
    }

    public List<MediaClip> getHistoryList() {
        return historyList;
    }

	@Override
	public void onCreate() {
		// Installed first, so it is already in place while the later setup calls run.
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler());

		AppUtils.checkPackageName(this);
		AppUtils.verifySignature(this);

		io.fabric.sdk.android.Fabric.with(this, new Crashlytics(),new CrashlyticsNdk());

		super.onCreate();

		AppInitializer.getInstance().onAppCreated(this);

		instance = this;

        // Called only for its side effect of creating the store with this context; the returned
        // instance is discarded.
        PreferenceStore.getInstance(this);

		BillingManager.getInstance().initialize(this);
		SparrowTracker.init(this);

		// Requests the Firebase token; the built string is not used further.
		String fireBaseToken = "Firebase token=" + FirebaseInstanceId.getInstance().getToken();
	}

	@Override
	public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on production
        // devices, so this release does not run in normal use.
        RenderService.release(this);
		super.onTerminate();
	}

    public void clearLists() {
        // Clearing empties the list object itself, so any other holder of the same list, such as
        // an earlier caller of getDataList, also sees it empty.
        if (dataList != null) {
            dataList.clear();
            dataList = null;
        }

        if (historyList != null) {
            historyList.clear();
            historyList = null;
        }
		if(paths != null){
			paths.clear();
			paths = null;
		}
    }

    public void setHistoryList(List<MediaClip> list) {
        // The old list is emptied before the new one is stored, so passing in the list already
        // held empties it and leaves an empty list stored.
        if (historyList != null) {
            historyList.clear();
            historyList = null;
        }
        historyList = list;
    }

    public void setDataList(List<MediaClip> list) {
        // Same order as setHistoryList: the previous list is cleared, which also empties it for
        // anyone still holding it.
        if (dataList != null) {
            dataList.clear();
            dataList = null;
        }
        dataList = list;
    }
}
