/*
 * Supplies the application's stylesheet, relying entirely on inherited TiStylesheet behaviour.
 */
package de.welsatra.leitstellenspiel;

import org.appcelerator.titanium.TiStylesheet;

public final class ApplicationStylesheet extends TiStylesheet {}
