// Stand-in for the Titanium runtime's KrollAssetHelper (the host is not in this project): script
// assets are read through the asset crypt that the application installs. The app's scripts are
// only in that crypt, so without one there is nothing to read.
package org.appcelerator.kroll.util;

public final class KrollAssetHelper {
	public interface AssetCrypt {
		String readAsset(String path);
	}

	private static AssetCrypt assetCrypt;

	public static void setAssetCrypt(AssetCrypt crypt) {
		assetCrypt = crypt;
	}

	public static String readAsset(String path) {
		return assetCrypt == null ? null : assetCrypt.readAsset(path);
	}
}
