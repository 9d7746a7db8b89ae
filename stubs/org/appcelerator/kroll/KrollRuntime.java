// Stand-in for the Titanium runtime's KrollRuntime (the host is not in this project): the one
// runtime of the application. No JS engine is started.
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime {
	private static KrollRuntime instance;

	public static void init(Context context, KrollRuntime runtime) {
		instance = runtime;
	}

	public static KrollRuntime getInstance() {
		return instance;
	}
}
