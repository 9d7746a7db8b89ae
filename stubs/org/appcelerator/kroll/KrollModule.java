// Stand-in for the Titanium runtime's KrollModule (the host is not in this project): a proxy that
// scripts require, and the registry of the custom modules that the application declares.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.List;

public class KrollModule extends KrollProxy {
	private static final List<KrollModuleInfo> customModuleInfoList = new ArrayList<>();

	public static void addCustomModuleInfo(KrollModuleInfo info) {
		customModuleInfoList.add(info);
	}

	public static List<KrollModuleInfo> getCustomModuleInfoList() {
		return customModuleInfoList;
	}
}
