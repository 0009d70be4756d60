// Stand-in for the host runtime (Corona): knows the current activity, the loaded runtime and the
// runtime listeners.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
	private static CoronaActivity coronaActivity;
	private static CoronaRuntime loadedRuntime;
	private static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	static void setCoronaActivity(CoronaActivity activity) {
		coronaActivity = activity;
	}

	/** A listener added while a runtime is loaded hears onLoaded at once. */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		// Nothing here removes a listener, unlike Corona's removeRuntimeListener, so listeners
		// stay in the static list across activities.
		listeners.add(listener);
		if (loadedRuntime != null) {
			listener.onLoaded(loadedRuntime);
		}
	}

	static void runtimeLoaded(CoronaRuntime runtime) {
		loadedRuntime = runtime;
		for (CoronaRuntimeListener listener : listeners) {
			listener.onLoaded(runtime);
		}
	}

	static void runtimeExiting(CoronaRuntime runtime) {
		for (CoronaRuntimeListener listener : listeners) {
			listener.onExiting(runtime);
		}
		loadedRuntime = null;
	}
}
