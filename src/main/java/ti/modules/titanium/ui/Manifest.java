/*
 * Holds the app-scoped maps receive permission name as a constant.
 */
package ti.modules.titanium.ui;

public final class Manifest
{

	public static final class permission
	{
		public static final String MAPS_RECEIVE = "de.welsatra.leitstellenspiel.permission.MAPS_RECEIVE";
	}
}
