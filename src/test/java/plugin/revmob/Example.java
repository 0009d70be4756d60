/*
 * Runs a Lua script end to end with no assertions: the file is read as UTF-8 and run once in a
 * freshly set-up activity's runtime, and log output is echoed to stdout so it can be read.
 */
package plugin.revmob;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: runs the app's main.lua (-Dmain.lua) in a CoronaActivity as the host would. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String mainLua = System.getProperty("main.lua", "example/main.lua");
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		controller.get().getRuntime().run(new String(Files.readAllBytes(Paths.get(mainLua)), "UTF-8"), mainLua);
		// Drain the looper before destroy, because the dispatcher drops tasks once the runtime has
		// exited.
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
	}
}
