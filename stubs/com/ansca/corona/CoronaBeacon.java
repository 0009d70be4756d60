// Stand-in for the host's analytics server: logs what a plug-in reports and sends nothing.
package com.ansca.corona;

import android.util.Log;

import com.naef.jnlua.JavaFunction;

public class CoronaBeacon {
	public static void sendDeviceDataToBeacon(CoronaRuntimeTaskDispatcher dispatcher, String pluginName, String pluginVersion, String eventType, String placementId, JavaFunction listener) {
		Log.i("CoronaBeacon", pluginName + " " + pluginVersion + " " + eventType + " " + placementId);
	}
}
