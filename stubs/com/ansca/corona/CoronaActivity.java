// Stand-in for the host runtime (Corona): the app's activity. Its content is the overlay view that
// plug-ins add native views to, and it runs one runtime from creation until it is destroyed.
package com.ansca.corona;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.FrameLayout;

public class CoronaActivity extends Activity {
	private FrameLayout overlayView;
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayView = new FrameLayout(this);
		setContentView(overlayView);
		CoronaEnvironment.setCoronaActivity(this);
		runtime = new CoronaRuntime();
	}

	@Override
	protected void onDestroy() {
		runtime.exit();
		CoronaEnvironment.setCoronaActivity(null);
		super.onDestroy();
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	/** Content points map to pixels 1:1. */
	public Point convertCoronaPointToAndroidPoint(int x, int y) {
		// Corona scales content coordinates to screen pixels; this stub returns them unchanged.
		return new Point(x, y);
	}
}
