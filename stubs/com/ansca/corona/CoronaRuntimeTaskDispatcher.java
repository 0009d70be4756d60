// Stand-in for the host runtime (Corona): queues tasks to run later on one runtime, on the main
// looper, and drops them once that runtime has exited.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * Corona executes these on the runtime thread instead.
	 */
	public void send(final CoronaRuntimeTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!runtime.hasExited()) {
					task.executeUsing(runtime);
				}
			}
		});
	}
}
