// Stand-in for the Titanium runtime's TiConfig (the host is not in this project): debug logging is
// off, as in a production build.
package org.appcelerator.kroll.common;

public final class TiConfig {
	public static boolean LOGD = false;
}
