/*
 * Acts as the app's root activity, adding nothing beyond inherited TiRootActivity behaviour.
 */
package de.welsatra.leitstellenspiel;

import org.appcelerator.titanium.TiRootActivity;

public final class LeitstellenspielActivity extends TiRootActivity
{
}
