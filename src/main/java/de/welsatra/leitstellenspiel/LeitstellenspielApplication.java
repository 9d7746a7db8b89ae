/*
 * Starts the Titanium application: after the base setup it installs the app metadata, an asset
 * decryptor and a V8 runtime with one external module, then sets the stylesheet and finally
 * registers descriptive info for that module.
 */
package de.welsatra.leitstellenspiel;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class LeitstellenspielApplication extends TiApplication {

	private static final String TAG = "LeitstellenspielApplication";

	public void onCreate() {
		super.onCreate();

        // Assigned before postAppInfo so that the call publishes this metadata rather than an
        // unset value.
        appInfo = new LeitstellenspielAppInfo(this);

		postAppInfo();

        KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());

        V8Runtime runtime = new V8Runtime();
        // The module is added to the runtime before KrollRuntime.init hands the runtime over.
        runtime.addExternalModule("com.telvevia.inappproducts", com.telvevia.inappproducts.InappproductsBootstrap.class);
        KrollRuntime.init(this, runtime);
		stylesheet = new ApplicationStylesheet();
		postOnCreate();
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("inappproducts","com.telvevia.inappproducts", "73aa27db-3ac1-4a22-a24f-9fb47c4262f4", "1.0.1", "Logical Labs Android In-App Products Module", "Jane Roe", "Logical Labs commercial license", "Logical Labs (c) 2013"));
	}

    public void verifyCustomModules(TiRootActivity rootActivity)
    {
    }

}
