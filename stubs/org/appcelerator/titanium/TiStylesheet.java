// Stand-in for the Titanium runtime's TiStylesheet (the host is not in this project): the
// application's compiled styles; none are compiled here.
package org.appcelerator.titanium;

public class TiStylesheet {}
