/*
 * Supplies fixed metadata about the application to the Titanium framework; every getter returns a
 * constant and the constructor ignores its argument, so the class keeps no state.
 */
package de.welsatra.leitstellenspiel;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class LeitstellenspielAppInfo implements ITiAppInfo
{
    private static final String LCAT = "AppInfo";

    public LeitstellenspielAppInfo(TiApplication app)
    {
    }
    
	/**
	 * Marks the build as a production deployment rather than a development or test one.
	 */
	public String getDeployType(){
		return "production";
	}
	public String getId(){
		return "de.welsatra.leitstellenspiel";
	}
	public String getName(){
		return "Leitstellenspiel";
	}
	public String getVersion(){
		return "1.1.7";
	}
	public String getPublisher(){
		return "examplepublisher";
	}
	public String getUrl(){
		return "http://";
	}
	public String getCopyright(){
		return "2014 by examplepublisher";
	}
	public String getDescription(){
		return "not specified";
	}
	public String getIcon(){
		return "appicon.png";
	}
	public boolean isAnalyticsEnabled(){
		return true;
	}
	public String getGUID(){
		return "00000000-0000-0000-0000-000000000000";
	}
	/**
	 * Returns false, so windows are not opened fullscreen by default.
	 */
	public boolean isFullscreen(){
		return false;
	}
	public String getBuildType() {
		return "";
	}
}
