// Stand-in for the Titanium runtime's ITiAppInfo (the host is not in this project): the
// application's metadata, as far as the host reads it here.
package org.appcelerator.titanium;

public interface ITiAppInfo {
	String getId();

	String getName();

	String getVersion();
}
