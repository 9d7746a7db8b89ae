/*
 * Robolectric checks of the app's launch, which reads the launch intent's activity, the
 * application and app info classes, the module registrations and app.js as the launched activity
 * read it. It also checks the asset crypt's readAsset directly for listed and unlisted paths.
 */
package de.welsatra.leitstellenspiel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.telvevia.inappproducts.InappproductsBootstrap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchSetsUpTheAppAndReadsAppJsThroughTheAssetCrypt() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LeitstellenspielActivity.class.getName(), launch.getComponent().getClassName());
		// Building the launch activity with setup() runs its whole start, and the checks below
		// read what that start left in the Titanium runtime.
		LeitstellenspielActivity activity = Robolectric.buildActivity(LeitstellenspielActivity.class, launch).setup().get();

		assertTrue(app instanceof LeitstellenspielApplication);
		assertSame(app, TiApplication.getInstance());
		assertTrue(TiApplication.getInstance().getAppInfo() instanceof LeitstellenspielAppInfo);
		assertSame(InappproductsBootstrap.class,
			((V8Runtime) KrollRuntime.getInstance()).getExternalModules().get("com.telvevia.inappproducts"));
		assertTrue(KrollModule.getCustomModuleInfoList().stream()
			.anyMatch(info -> info.getId().equals("com.telvevia.inappproducts")));
		// Same length as readAsset("app.js") returns below, so the activity's script is the asset
		// crypt's app.js.
		assertEquals(96, activity.getAppScript().length());
		assertSame(activity, TiApplication.getInstance().getCurrentActivity());
	}

	@Test
	public void readAssetGivesAListedRangeAndNullForAnUnlistedPath() {
		AssetCryptImpl crypt = new AssetCryptImpl();
		assertEquals(96, crypt.readAsset("app.js").length());
		assertEquals(448, crypt.readAsset("_app_props_.json").length());
		// Only the exact listed key is found, so a path with a folder prefix gives null instead of
		// throwing.
		assertNull(crypt.readAsset("Resources/app.js"));
	}
}
