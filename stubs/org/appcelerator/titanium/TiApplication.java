// Stand-in for the Titanium runtime's TiApplication (the host is not in this project): the
// application object that the generated Application class extends.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.lang.ref.WeakReference;

public abstract class TiApplication extends Application {
	private static final String TAG = "TiApplication";
	private static WeakReference<TiApplication> instance;

	protected ITiAppInfo appInfo;
	protected TiStylesheet stylesheet;
	private ITiAppInfo postedAppInfo;
	private WeakReference<Activity> currentActivity;

	public static TiApplication getInstance() {
		return instance == null ? null : instance.get();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = new WeakReference<>(this);
	}

	/** Publishes the app info that the subclass has set. */
	protected void postAppInfo() {
		postedAppInfo = appInfo;
		Log.i(TAG, "App: " + appInfo.getName() + " " + appInfo.getId() + " " + appInfo.getVersion());
	}

	/** The host's work after onCreate (analytics, deployment checks) is not rebuilt. */
	protected void postOnCreate() {}

	public ITiAppInfo getAppInfo() {
		return postedAppInfo;
	}

	public void verifyCustomModules(TiRootActivity rootActivity) {}

	public Activity getCurrentActivity() {
		return currentActivity == null ? null : currentActivity.get();
	}

	void setCurrentActivity(Activity activity) {
		currentActivity = new WeakReference<>(activity);
	}
}
