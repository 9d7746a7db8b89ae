/*
 * Hands module startup to a native method when Titanium bootstraps the module.
 */
package com.telvevia.inappproducts;

import org.appcelerator.kroll.KrollExternalModule;

public class InappproductsBootstrap implements KrollExternalModule
{
	public void bootstrap()
	{
		nativeBootstrap();	
	}
	
	private native void nativeBootstrap();
}
