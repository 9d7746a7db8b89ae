// Stand-in for the Titanium runtime's KrollDict (the host is not in this project): an event's or
// a call's named values.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {}
