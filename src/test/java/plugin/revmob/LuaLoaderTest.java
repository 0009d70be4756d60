/*
 * Tests the plug-in's Lua API by running snippets in a fresh CoronaActivity runtime per test, then
 * checking the string the Lua listener builds from each event and the Corona, CoronaBeacon and Rm
 * log lines. Every Lua step goes through lua(), which drains the main looper afterwards, so events
 * the plug-in queues on the task dispatcher have arrived before an assertion. seen() and log()
 * consume what they return, so each assertion covers only the steps since the previous call. The
 * stub Rm keeps its app id and loaded placements in static fields that no test clears.
 */
package plugin.revmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import rm.com.android.sdk.ads.banner.RMBannerView;

/** Runs the plug-in from Lua, in a CoronaActivity's runtime, as Example does. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * The listener appends one entry per event: name, phase, type, placementId, provider, isError
	 * and, if present, response, separated by spaces and ended by '; '. tostring turns a nil type
	 * or placementId into 'nil', so the init event reads 'adsRequest init nil nil revmob false; '.
	 */
	private static final String APP = "revmob = require 'plugin.revmob'\n"
		+ "seen = ''\n"
		+ "function listener(e)\n"
		+ "  seen = seen .. e.name .. ' ' .. e.phase .. ' ' .. tostring(e.type) .. ' ' .. tostring(e.placementId)\n"
		+ "    .. ' ' .. e.provider .. ' ' .. tostring(e.isError) .. (e.response and (' ' .. e.response) or '') .. '; '\n"
		+ "end\n";

	/**
	 * Reassigned in exitForgetsTheRuntimeAndANewOneCanInit, so end() destroys whichever activity
	 * is current.
	 */
	private ActivityController<CoronaActivity> controller;

	@Before
	public void start() {
		// setup() runs onCreate, which builds the overlay and a new CoronaRuntime; APP then
		// requires the plug-in inside that runtime and defines the listener.
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		lua(APP);
	}

	@After
	public void end() {
		controller.destroy();
	}

	private void lua(String code) {
		controller.get().getRuntime().run(code, "test");
		// Idle after every chunk so that tasks the plug-in posted to the main looper, and the
		// listener events they carry, run before the caller asserts. A Lua error is thrown out of
		// run() and fails the test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String eval(String expression) {
		// Prefixing 'return ' makes the expression the chunk's result. tojstring renders booleans
		// as 'true' or 'false' and nil as 'nil'. Unlike lua(), this does not idle the looper.
		return controller.get().getRuntime().getLuaState().globals.load("return " + expression).call().tojstring();
	}

	/** Takes what the listener has seen since last asked. */
	private String seen() {
		String seen = eval("seen");
		lua("seen = ''");
		return seen;
	}

	/** Takes the log lines since last asked. */
	private String log() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// getLogs holds every tag since the last clear. Only these three tags are kept, and
			// the clear below drops the others too, so the next call starts empty.
			if (item.tag.matches("Corona|CoronaBeacon|Rm")) log.append(item.tag).append(": ").append(item.msg).append('\n');
		}
		ShadowLog.clear();
		return log.toString();
	}

	/**
	 * Leaves the plug-in initialised with app id app-1 and discards the init event and log lines,
	 * so tests assert from empty buffers.
	 */
	private void init() {
		lua("revmob.init(listener, {appId = 'app-1'})");
		seen();
		log();
	}

	private FrameLayout overlay() {
		return controller.get().getOverlayView();
	}

	@Test
	public void requireReturnsTheApi() {
		assertEquals("function function function function function function",
			eval("table.concat({type(revmob.init), type(revmob.setUserDetails), type(revmob.load),"
				+ " type(revmob.isLoaded), type(revmob.show), type(revmob.hide)}, ' ')"));
	}

	@Test
	public void initStartsRmAndTellsTheListener() {
		lua("revmob.init(listener, {appId = 'app-1'})");
		assertEquals("adsRequest init nil nil revmob false; ", seen());
		String log = log();
		assertTrue(log, log.contains("Rm: init appId=app-1"));
		assertTrue(log, log.contains("Corona: plugin.revmob: 2.0.2"));
	}

	@Test
	public void refusedInitsOnlyLogAndInitCanFollow() {
		lua("revmob.init(listener)");
		lua("revmob.init('x', {appId = 'app-1'})");
		lua("revmob.init(listener, {})");
		lua("revmob.init(listener, {appId = 'app-1', color = 'red'})");
		// Each refused init logs one ERROR and sends no event. The four cases are too few
		// arguments, a non-function listener, no appId, and an unknown option key.
		assertEquals("Corona: ERROR: revmob.init(listener, options), Expected 2 arguments, got 1\n"
			+ "Corona: ERROR: revmob.init(listener, options), listener expected, got: string\n"
			+ "Corona: ERROR: revmob.init(listener, options), options.appId required\n"
			+ "Corona: ERROR: revmob.init(listener, options), Invalid option 'color'\n", log());
		assertEquals("", seen());

		// Refused calls do not use up the single allowed init, so this one still succeeds.
		lua("revmob.init(listener, {appId = 'app-1'})");
		assertEquals("adsRequest init nil nil revmob false; ", seen());
		log();
		// A second accepted init only warns, and no init event is sent again.
		lua("revmob.init(listener, {appId = 'app-2'})");
		assertEquals("Corona: WARNING: revmob.init(listener, options), init() should only be called once\n", log());
		assertEquals("", seen());
	}

	@Test
	public void otherFunctionsNeedInit() {
		lua("revmob.setUserDetails({gender = 'male'}); revmob.load('banner', 'b'); revmob.isLoaded('b');"
			+ " revmob.show('b'); revmob.hide('b')");
		String log = log();
		// Counts occurrences: n matches split the text into n + 1 pieces, and one per call gives 5
		// here. log() ends each line with '\n', so the last piece is never empty and split does
		// not drop it.
		assertEquals(log, 5, log.split("revmob.init\\(\\) must be called before calling other API functions").length - 1);
		// No Rm: line means none of the five calls reached the stub SDK.
		assertFalse(log, log.contains("Rm:"));
	}

	@Test
	public void setUserDetailsHandsEachValueToRm() {
		init();
		lua("revmob.setUserDetails({gender = 'female', userAgeRange = {min = 18, max = 35},"
			+ " userBirthday = {year = 1990, month = 12, day = 17}, userInterests = {'games', 'music'}})");
		String log = log();
		// Gender and the two age bounds must be logged consecutively, in this order.
		assertTrue(log, log.contains("Rm: user gender FEMALE\nRm: user age min 18\nRm: user age max 35\n"));
		// The expected text is Date.toString in the default time zone. Calendar months are
		// 0-based, so this holds only if Lua's month = 12 becomes DECEMBER, which is 11.
		assertTrue(log, log.contains("Rm: user birthday " + new java.util.GregorianCalendar(1990, java.util.Calendar.DECEMBER, 17).getTime()));
		assertTrue(log, log.contains("Rm: user interests [games, music]"));
		lua("revmob.setUserDetails({userAgeRange = {max = 40}})");
		// Only keys that are present get applied: a lone max logs just the max line.
		assertEquals("Rm: user age max 40\n", log());
	}

	@Test
	public void setUserDetailsRefusesBadOptions() {
		init();
		lua("revmob.setUserDetails({gender = 'other', userAgeRange = {min = 18}})");
		// The whole call is refused before anything reaches Rm, so the valid min 18 in the same
		// table logs nothing.
		assertEquals("Corona: ERROR: revmob.setUserDetails(options), Invalid gender 'other'\n", log());
		lua("revmob.setUserDetails({gender = 'male', userAgeRange = {min = 20}, userBirthday = {year = 1990}})");
		String log = log();
		// Here keys accepted before the bad birthday are already applied: gender and min are
		// logged ahead of the error. A birthday without month and day gives no birthday line.
		assertTrue(log, log.startsWith("Rm: user gender MALE\nRm: user age min 20\n"
			+ "Corona: ERROR: revmob.setUserDetails(options), Invalid birthday year=1990 month="));
		assertFalse(log, log.contains("Rm: user birthday"));

		lua("revmob.setUserDetails({userInterests = {}})");
		lua("revmob.setUserDetails({userInterests = {'games', 7}})");
		lua("revmob.setUserDetails({userAgeRange = {min = 'old'}})");
		lua("revmob.setUserDetails({age = 3})");
		lua("revmob.setUserDetails('female')");
		// Each call is refused on its own. The checks are an empty interest list, a non-string
		// element named by its 1-based index, a non-number bound, an unknown key and a non-table
		// argument.
		assertEquals("Corona: ERROR: revmob.setUserDetails(options), userInterests table cannot be empty\n"
			+ "Corona: ERROR: revmob.setUserDetails(options), userInterests[2] (string) expected, got: number\n"
			+ "Corona: ERROR: revmob.setUserDetails(options), userAgeRange.min (number) expected, got: string\n"
			+ "Corona: ERROR: revmob.setUserDetails(options), Invalid option 'age'\n"
			+ "Corona: ERROR: revmob.setUserDetails(options), options table expected, got string\n", log());
	}

	@Test
	public void loadTellsTheListenerAndTheBeacon() {
		init();
		lua("revmob.load('banner', 'b1'); revmob.load('interstitial', 'i1'); revmob.load('rewardedVideo', 'v1')");
		// Events arrive in call order, one loaded event per successful load.
		assertEquals("adsRequest loaded banner b1 revmob false; adsRequest loaded interstitial i1 revmob false; "
			+ "adsRequest loaded rewardedVideo v1 revmob false; ", seen());
		String log = log();
		for (String placement : new String[] {"b1", "i1", "v1"}) {
			// Each successful load also sends a beacon request carrying its placement id.
			assertTrue(log, log.contains("CoronaBeacon: plugin.revmob 2.0.2 request " + placement));
		}
		// An id that was never loaded gives false, not an error.
		assertEquals("true true true false", eval("tostring(revmob.isLoaded('b1')) .. ' ' .. tostring(revmob.isLoaded('i1'))"
			+ " .. ' ' .. tostring(revmob.isLoaded('v1')) .. ' ' .. tostring(revmob.isLoaded('never-loaded'))"));
	}

	@Test
	public void loadFailuresAndRefusals() {
		init();
		lua("revmob.load('banner', '')");
		// The empty id reaches the stub Rm, whose cache answers onRmAdNotReceived('Invalid
		// placement id'). That becomes a failed event with isError true and the message as its
		// response. The empty id leaves two spaces in 'banner  revmob'.
		assertEquals("adsRequest failed banner  revmob true Invalid placement id; ", seen());
		// A failed load sends no beacon request.
		assertFalse(log().contains("CoronaBeacon"));

		lua("revmob.load('video', 'x'); revmob.load('banner'); revmob.load(1, 'x'); revmob.load('banner', 2)");
		// These argument checks refuse each call before Rm is reached: four errors, no events, and
		// 'x' stays unloaded.
		assertEquals("Corona: ERROR: revmob.load(adUnitType, placementId), Invalid adUnitType 'video'\n"
			+ "Corona: ERROR: revmob.load(adUnitType, placementId), Expected 2 arguments, got 1\n"
			+ "Corona: ERROR: revmob.load(adUnitType, placementId), adUnitType expected (string), got number\n"
			+ "Corona: ERROR: revmob.load(adUnitType, placementId), placementId expected (string), got number\n", log());
		assertEquals("", seen());
		assertEquals("false", eval("revmob.isLoaded('x')"));
	}

	@Test
	public void showPlacesTheBannerAndReportsClicks() {
		init();
		// Each case pairs the show options with the expected vertical edge; nil options give top.
		String[][] cases = {{"nil", "top"}, {"{yAlign = 'bottom'}", "bottom"}, {"{yAlign = 'top'}", "top"}};
		for (String[] c : cases) {
			// b2 is loaded again each round because the hide at the end of the previous round
			// unloads it, as hideRemovesAShownBanner shows.
			lua("revmob.load('banner', 'b2'); revmob.show('b2', " + c[0] + ")");
			assertEquals("adsRequest loaded banner b2 revmob false; adsRequest displayed banner b2 revmob false; ", seen());
			assertTrue(log().contains("CoronaBeacon: plugin.revmob 2.0.2 impression b2"));
			// The plug-in's latest addView appends the banner as the overlay's last child.
			RMBannerView banner = (RMBannerView) overlay().getChildAt(overlay().getChildCount() - 1);
			int gravity = ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity;
			// The banner is horizontally centred plus the edge: the bottom case wants
			// CENTER_HORIZONTAL | BOTTOM, which is 0x01 | 0x50 = 0x51.
			assertEquals(Gravity.CENTER_HORIZONTAL | (c[1].equals("top") ? Gravity.TOP : Gravity.BOTTOM), gravity);
			banner.performClick();
			// performClick runs outside lua(), so the looper is idled by hand before seen is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("adsRequest clicked banner b2 revmob false; ", seen());
			// Hiding empties the overlay for the next round, and the hidden event is discarded by
			// seen().
			lua("revmob.hide('b2')");
			seen();
		}
	}

	@Test
	public void fullScreenAdsAreUsedUpByShow() {
		init();
		// p1 was cached as a banner too; isLoaded asks about the type it was loaded as last.
		lua("revmob.load('banner', 'p1'); revmob.load('interstitial', 'p1'); revmob.load('rewardedVideo', 'v2')");
		seen();
		log();
		// The stub Rm shows full-screen ads synchronously. It calls displayed then dismissed, with
		// the reward between them for video, so all five events come from this one call in this
		// order.
		lua("revmob.show('p1'); revmob.show('v2')");
		assertEquals("adsRequest displayed interstitial p1 revmob false; adsRequest closed interstitial p1 revmob false; "
			+ "adsRequest displayed rewardedVideo v2 revmob false; adsRequest reward rewardedVideo v2 revmob false; "
			+ "adsRequest closed rewardedVideo v2 revmob false; ", seen());
		String log = log();
		assertTrue(log, log.contains("impression p1") && log.contains("impression v2"));
		// The stub removes a placement from its set when showing it, so both read false
		// afterwards.
		assertEquals("false false", eval("tostring(revmob.isLoaded('p1')) .. ' ' .. tostring(revmob.isLoaded('v2'))"));
		lua("revmob.show('p1'); revmob.show('v2')");
		// Showing a used-up ad logs a per-type error and sends no event.
		assertEquals("Corona: ERROR: revmob.show(placementId [, options]), Interstital not loaded for placement 'p1'\n"
			+ "Corona: ERROR: revmob.show(placementId [, options]), Rewarded video not loaded for placement 'v2'\n", log());
		assertEquals("", seen());
	}

	@Test
	public void showRefusesBadArguments() {
		init();
		lua("revmob.load('banner', 'b3')");
		seen();
		log();
		lua("revmob.show('nowhere'); revmob.show('b3', {yAlign = 'middle'}); revmob.show('b3', {x = 1}); revmob.show('b3', 'top')");
		// None of these adds a view. An unloaded id, an unknown yAlign, an unknown option key and
		// non-table options each log one error.
		assertEquals("Corona: ERROR: revmob.show(placementId [, options]), placementId 'nowhere' not loaded\n"
			+ "Corona: ERROR: revmob.show(placementId [, options]), Invalid banner alignment 'middle'\n"
			+ "Corona: ERROR: revmob.show(placementId [, options]), Invalid option 'x'\n"
			+ "Corona: ERROR: revmob.show(placementId [, options]), options table expected, got string\n", log());
		assertEquals(0, overlay().getChildCount());
		assertEquals("", seen());
	}

	@Test
	public void hideRemovesAShownBanner() {
		init();
		lua("revmob.load('banner', 'b4'); revmob.load('interstitial', 'i4'); revmob.hide('b4'); revmob.hide('i4')");
		// Hiding a loaded banner that was never shown sends no event and leaves it loaded. Hiding
		// an interstitial is refused by type.
		assertEquals("adsRequest loaded banner b4 revmob false; adsRequest loaded interstitial i4 revmob false; ", seen());
		assertTrue(log().contains("Corona: ERROR: revmob.hide(placementId), Only banners can be hidden, placementId 'i4' is of type 'interstitial'"));
		assertEquals("true", eval("revmob.isLoaded('b4')"));

		lua("revmob.show('b4'); revmob.show('b4')");
		// Showing a banner that is already shown adds no second view.
		assertEquals(1, overlay().getChildCount());
		RMBannerView banner = (RMBannerView) overlay().getChildAt(0);
		seen();
		lua("revmob.hide('b4')");
		// Hide sends a hidden event, removes the view, sets it GONE and unloads b4, so a later
		// show refuses it until b4 is loaded again.
		assertEquals("adsRequest hidden banner b4 revmob false; ", seen());
		assertEquals(0, overlay().getChildCount());
		assertEquals(android.view.View.GONE, banner.getVisibility());
		assertEquals("false", eval("revmob.isLoaded('b4')"));
		log();
		lua("revmob.show('b4')");
		assertEquals("Corona: ERROR: revmob.show(placementId [, options]), placementId 'b4' not loaded\n", log());
	}

	@Test
	public void exitForgetsTheRuntimeAndANewOneCanInit() {
		init();
		lua("revmob.load('banner', 'b5')");
		// This runs without lua(), so the looper is not idled before destroy.
		controller.get().getRuntime().run("revmob.load('interstitial', 'i5')", "test");
		controller.destroy();
		// i5's event is still waiting on the looper when the runtime exits, and the dispatcher
		// drops tasks for an exited runtime, so only b5's event is seen. controller.get() still
		// returns the destroyed activity, so seen() reads the old runtime.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("adsRequest loaded banner b5 revmob false; ", seen());

		// A new activity brings a new runtime. In it, init succeeds without the once-only warning,
		// and b5 from the old runtime is neither loaded nor showable.
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		lua(APP);
		log();
		lua("revmob.init(listener, {appId = 'app-3'}); revmob.show('b5')");
		assertEquals("adsRequest init nil nil revmob false; ", seen());
		assertEquals("false", eval("revmob.isLoaded('b5')"));
		String log = log();
		assertFalse(log, log.contains("only be called once"));
		assertTrue(log, log.contains("placementId 'b5' not loaded"));
	}
}
