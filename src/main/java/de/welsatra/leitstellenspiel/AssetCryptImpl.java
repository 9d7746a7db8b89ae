/*
 * Serves the app's bundled JavaScript and JSON assets to the Titanium runtime by looking up a path
 * in a fixed table of byte ranges. Each range is a slice of one shared byte array, which is handed
 * to TiVerify.filterDataInRange through reflection before being returned as text. Both tables are
 * built once, when the class loads. readAsset returns null for an unknown path and an empty string
 * when the reflective call fails.
 */
package de.welsatra.leitstellenspiel;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	/**
	 * ISO-8859-1 turns each char into exactly one byte, so the 80720 chars become 80720 bytes and
	 * the table's offsets index this array directly.
	 */
	private static final byte[] assetsBytes = Charset.forName("ISO-8859-1").encode(
		initAssetsBytes()
	).array();
	
	/**
	 * The hidden asset data is not in these sources: this placeholder has the table's full length
	 * (80720 bytes) and no content.
	 */
	private static String initAssetsBytes()
	{
		return new String(new char[80720]);
	}
	
	/**
	 * Ranges are packed back to back: CFG.js covers 0 to 48, app.js starts at 48 and runs for 96
	 * bytes to 144, and the last entry ends at 80272 + 448 = 80720, the array's full length.
	 */
	private static final Map<String, Range> assets = initAssets();
	private static Map<String, Range> initAssets()
	{
		Map<String, Range> assets = new HashMap();
		
		assets.put("alloy/CFG.js", new Range(0, 48));
		assets.put("app.js", new Range(48, 96));
		assets.put("alloy/backbone.js", new Range(144, 16416));
		assets.put("alloy/constants.js", new Range(16560, 4928));
		assets.put("alloy/controllers/BaseController.js", new Range(21488, 1824));
		assets.put("alloy/controllers/account.js", new Range(23312, 7008));
		assets.put("alloy/controllers/coins.js", new Range(30320, 4720));
		assets.put("alloy/controllers/coins_row.js", new Range(35040, 1040));
		assets.put("alloy/controllers/index.js", new Range(36080, 928));
		assets.put("alloy/controllers/lightbox.js", new Range(37008, 1792));
		assets.put("alloy/controllers/loggedin.js", new Range(38800, 5808));
		assets.put("alloy/controllers/map_pin.js", new Range(44608, 1312));
		assets.put("alloy/controllers/missions_row.js", new Range(45920, 1184));
		assets.put("alloy/controllers/test.js", new Range(47104, 1008));
		assets.put("alloy/styles/account.js", new Range(48112, 464));
		assets.put("alloy/styles/coins.js", new Range(48576, 80));
		assets.put("alloy/styles/coins_row.js", new Range(48656, 704));
		assets.put("alloy/styles/index.js", new Range(49360, 80));
		assets.put("alloy/styles/lightbox.js", new Range(49440, 80));
		assets.put("alloy/styles/loggedin.js", new Range(49520, 368));
		assets.put("alloy/styles/map_pin.js", new Range(49888, 208));
		assets.put("alloy/styles/missions_row.js", new Range(50096, 224));
		assets.put("alloy/styles/test.js", new Range(50320, 128));
		assets.put("alloy/sync/localStorage.js", new Range(50448, 1104));
		assets.put("alloy/sync/properties.js", new Range(51552, 1104));
		assets.put("alloy/sync/sql.js", new Range(52656, 7312));
		assets.put("alloy/underscore.js", new Range(59968, 13488));
		assets.put("alloy/widget.js", new Range(73456, 800));
		assets.put("alloy.js", new Range(74256, 6016));
		assets.put("_app_props_.json", new Range(80272, 448));
		
		// Wrapping the map keeps the shared static table from being changed by any caller.
		return Collections.unmodifiableMap(assets);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String readAsset(String path) {
		Range range = assets.get(path);
		// The filtered bytes are decoded with the platform default charset.
		return range == null ? null :
			new String(filterDataInRange(assetsBytes, range.offset, range.length));
	}
	
	/**
	 * Static reflective call to:
	 *
	 * org.appcelerator.titanium.TiVerify.filterDataInRange(byte[],int,int)
	 */
	private static final byte[] filterDataInRange(byte[] data, int offset, int length) {
		// Default values when the real TiVerify class is not present.
		byte[] trimmed = new byte[0];
		try {
			// A missing class, a missing method or a failure inside the call all land in the
			// catch, so the empty array is returned.
			Class verify = Class.forName("org.appcelerator.titanium.TiVerify");
			java.lang.reflect.Method filter = verify.getMethod(
				"filterDataInRange", data.getClass(), Integer.TYPE, Integer.TYPE);
			// The method is static, so the receiver passed to invoke is ignored.
			trimmed = (byte[]) filter.invoke(verify, data, offset, length);
		} catch (Exception ex) {
			Log.e("AssetCryptImpl", "Unable to load asset data.", ex);
		}
		return trimmed;		
	}

	/**
	 * Holds a start offset and a byte count, not an end index.
	 */
	private static class Range {
		public Range(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}
		
		int offset;
		int length;
	}
}
