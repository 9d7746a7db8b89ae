// Stand-in for the Titanium runtime's TiRootActivity (the host is not in this project): at launch
// it has the application verify its custom modules and reads app.js through KrollAssetHelper.
// There is no JS engine, so the script is kept, not run. It starts activities for a result on a
// handler's behalf and hands that result back to the handler.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public class TiRootActivity extends Activity implements TiActivitySupport {
	private final SparseArray<TiActivityResultHandler> resultHandlers = new SparseArray<>();
	private String appScript;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TiApplication.getInstance().verifyCustomModules(this);
		appScript = KrollAssetHelper.readAsset("app.js");
	}

	@Override
	protected void onResume() {
		super.onResume();
		TiApplication.getInstance().setCurrentActivity(this);
	}

	public String getAppScript() {
		return appScript;
	}

	public void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler) {
		resultHandlers.put(code, handler);
		try {
			startActivityForResult(intent, code);
		} catch (RuntimeException e) {
			resultHandlers.remove(code);
			handler.onError(this, code, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TiActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			resultHandlers.remove(requestCode);
			handler.onResult(this, requestCode, resultCode, data);
		}
	}
}
