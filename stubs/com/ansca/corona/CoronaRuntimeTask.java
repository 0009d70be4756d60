// Stand-in for the host runtime (Corona): work to be run on a runtime.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
