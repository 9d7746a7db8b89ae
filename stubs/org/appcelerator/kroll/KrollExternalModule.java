// Stand-in for the Titanium runtime's KrollExternalModule (the host is not in this project): a
// module's native binding, bootstrapped by the JS engine.
package org.appcelerator.kroll;

public interface KrollExternalModule {
	void bootstrap();
}
