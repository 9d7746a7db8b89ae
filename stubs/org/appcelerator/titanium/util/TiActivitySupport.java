// Stand-in for the Titanium runtime's TiActivitySupport (the host is not in this project): an
// activity that starts others for a result on a handler's behalf.
package org.appcelerator.titanium.util;

import android.content.Intent;

public interface TiActivitySupport {
	void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler);
}
