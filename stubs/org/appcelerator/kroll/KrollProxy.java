// Stand-in for the Titanium runtime's KrollProxy (the host is not in this project). There is no
// JS engine: a listener is a Java callback, and an event reaches it on the thread that fires it.
package org.appcelerator.kroll;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class KrollProxy {
	private final Map<String, List<Consumer<KrollDict>>> listeners = new ConcurrentHashMap<>();

	public void addEventListener(String type, Consumer<KrollDict> listener) {
		List<Consumer<KrollDict>> list = listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
		list.add(listener);
		listenerAdded(type, list.size(), this);
	}

	public void listenerAdded(String type, int count, KrollProxy proxy) {}

	public boolean hasListeners(String type) {
		List<Consumer<KrollDict>> list = listeners.get(type);
		return list != null && !list.isEmpty();
	}

	public boolean fireEvent(String type, KrollDict data) {
		if (!hasListeners(type))
			return false;
		for (Consumer<KrollDict> listener : listeners.get(type))
			listener.accept(data);
		return true;
	}
}
