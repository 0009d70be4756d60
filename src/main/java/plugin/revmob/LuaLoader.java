package plugin.revmob;

import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaBeacon;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ads.banner.RMBannerView;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	
	private static final String ERROR_MSG = "ERROR: ";
	private static final String WARNING_MSG = "WARNING: ";
		
	// Plugin
	private static final String PLUGIN_NAME = "plugin.revmob";
	private static final String PLUGIN_VERSION = "2.0.2";
	private static final String PROVIDER_NAME = "revmob";
	
	//Lua function signature
	private static String functionSignature = "";
	
	//Revmob object references
	private static final Map<String, Object> revmobObjects = Collections.synchronizedMap(new HashMap<String, Object>());
	
	// Banner Y range ratio
	private static final String Y_RATIO_KEY = "yRatio";
	
	/** Lua listener */
	private static int coronaListener = -1;
	
	/** Dispatcher used to push events from a background thread. */
	private static CoronaRuntimeTaskDispatcher coronaRuntimeTaskDispatcher = null;
	
	// Banner alignments
	
	private static final String ALIGN_TOP = "top";
	private static final String ALIGN_BOTTOM = "bottom";
	
	private static final String GENDER_MALE = "male";
	private static final String GENDER_FEMALE = "female";  
	
	//Event keys
	private static final String EVENT_NAME = "adsRequest";
	private static final String EVENT_PHASE_KEY = "phase";
	private static final String EVENT_TYPE_KEY = "type";
	private static final String EVENT_DATA_KEY = "data";
	private static final String EVENT_PLACEMENT_KEY = "placementId";
	
	private static final String CORONA_TAG = "Corona";
	
	//Ad types
	private static final String TYPE_INTERSTITIAL = "interstitial";
	private static final String TYPE_REWARDEDVIDEO = "rewardedVideo";
	private static final String TYPE_BANNER = "banner";
	
	//Ad phases
	private static final String PHASE_INIT = "init";
	private static final String PHASE_LOADED = "loaded";
	private static final String PHASE_DISPLAYED = "displayed";
	private static final String PHASE_HIDDEN = "hidden";
	private static final String PHASE_CLOSED = "closed";
	private static final String PHASE_FAILED = "failed";
	private static final String PHASE_CLICKED = "clicked";
	private static final String PHASE_REWARD = "reward";
	
	private static final String RESPONSE_RENDER_FAILED = "failedToRender";
	private static final String RESPONSE_LOAD_FAILED = "loadFailed";
	
	//Validation values
	private static final List<String> validAdTypes = new ArrayList<String>();
	private static final List<String> validBannerAlignments = new ArrayList<String>();
	private static final List<String> validGenders = new ArrayList<String>();
	
	private static CoronaRuntime coronaRuntime;
	/**
	 * Sentinel meaning "option not supplied" for the numeric user details. A Lua number exactly
	 * equal to Double.MAX_VALUE cannot be told apart from an absent one.
	 */
	private static double NO_DATA = Double.MAX_VALUE;
	
	/**
	 * Registering here lets each runtime's onLoaded and onExiting reach this instance. All state
	 * below is static and shared by every instance.
	 */
	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this);
	}
	
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// A null dispatcher marks a fresh runtime. The check keeps the validation lists from being
		// filled twice if onLoaded repeats. onExiting resets the dispatcher to null, so the next
		// runtime fills them again.
		if (LuaLoader.coronaRuntimeTaskDispatcher == null) {
			LuaLoader.coronaRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);	
			LuaLoader.validAdTypes.add(TYPE_INTERSTITIAL);
			LuaLoader.validAdTypes.add(TYPE_REWARDEDVIDEO);
			LuaLoader.validAdTypes.add(TYPE_BANNER);
			
			LuaLoader.validBannerAlignments.add(ALIGN_TOP);
			LuaLoader.validBannerAlignments.add(ALIGN_BOTTOM);
			
			LuaLoader.validGenders.add(GENDER_MALE);
			LuaLoader.validGenders.add(GENDER_FEMALE);
		}
	}
	
	@Override
	public void onStarted(CoronaRuntime runtime) {}
	
	@Override
	public void onSuspended(CoronaRuntime runtime) {}
	
	@Override
	public void onResumed(CoronaRuntime runtime) { }
	
	@Override
	public void onExiting(final CoronaRuntime runtime) {
		// Releasing the listener reference and resetting it to -1 returns the plugin to the
		// not-initialized state that isSDKInitialized() checks. That lets init() run again in a
		// new runtime.
		CoronaLua.deleteRef(runtime.getLuaState(), LuaLoader.coronaListener);
		LuaLoader.coronaListener = -1;
		
		for(String key : LuaLoader.revmobObjects.keySet()) {
			Object object = LuaLoader.revmobObjects.get(key);
			// The map also holds the Double banner y ratio under Y_RATIO_KEY, so only
			// CoronaAdStatus values are released here.
			if (object instanceof CoronaAdStatus) {
				CoronaAdStatus status = (CoronaAdStatus)object;
				status.dealloc();
			}
		}
		
		LuaLoader.revmobObjects.clear();
		LuaLoader.validAdTypes.clear();
		LuaLoader.validBannerAlignments.clear();
		LuaLoader.validGenders.clear();
		LuaLoader.coronaRuntimeTaskDispatcher = null;
		// Cleared so log lines from a later runtime don't carry the last call's signature.
		LuaLoader.functionSignature = "";
	}
	
	/**
	 * Callback for beacon results. It returns no values to Lua and ignores the result.
	 */
	private class BeaconListener implements JavaFunction {
		@Override
		public int invoke(LuaState luaState) {return 0;}
	}
	
	/**
	 * Per-placement record created by load(). adType decides which Rm cache, show and isLoaded
	 * calls apply. ad is set only once a banner has been shown, and it is what hide() removes.
	 */
	private class CoronaAdStatus {
		String adType;
		RMBannerView ad = null;
		
		CoronaAdStatus(String type) {
			adType = type;
		}
		
		/**
		 * Drops the banner reference only; the view is not removed from the overlay here.
		 */
		void dealloc() {
			ad = null;
		}
	}
	
	
	// Helper functions
	
	private void logMsg(String msgType, String errorMsg) {
		// functionSignature is a static set at the start of each API call. Messages logged later
		// from UI-thread callbacks therefore carry whichever call ran last.
		String functionSignature = LuaLoader.functionSignature;
		StringBuilder message = new StringBuilder();
		
		// Output type
		message.append(msgType);
		
		// Function signature
		if (!functionSignature.isEmpty())
			message.append(functionSignature + ", ");
		
		// Details
		message.append(errorMsg);
		Log.i(CORONA_TAG, message.toString());
	}
	
	/**
	 * coronaListener stays -1 until init() has stored an accepted listener, so that value also
	 * serves as the initialized flag.
	 */
	private boolean isSDKInitialized() {
		if (LuaLoader.coronaListener == -1) {
			logMsg(ERROR_MSG, "revmob.init() must be called before calling other API functions");
			return false;
		}
		return true;
	}
	
	/**
	 * Dispatches an event to Lua
	 * @param coronaEvent
	 */
	private void dispatchLuaEvent(final Map<String, Object> coronaEvent) {
		// After onExiting the dispatcher is null, so events are dropped without any message.
		if (LuaLoader.coronaRuntimeTaskDispatcher != null) {
			// Events raised on the UI thread or on SDK callbacks are queued to run on the Corona
			// runtime thread, where the Lua state may be touched.
			LuaLoader.coronaRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					try {
						LuaState luaState = runtime.getLuaState();
						CoronaLua.newEvent(luaState, LuaLoader.EVENT_NAME);
						boolean isError = false;
						
						// Each map entry becomes a field of the event table, which sits at -2 once
						// the value is pushed. The loop also notes whether the caller already
						// supplied isError.
						for (String key : coronaEvent.keySet()) {
							CoronaLua.pushValue(luaState, coronaEvent.get(key));
							luaState.setField(-2, key);
							
							if (!isError) {
								isError = key.equals("isError");
							}
						}
						
						// Every dispatched event carries isError. Only failure events set it to
						// true; all others get false here.
						if (!isError) {
							luaState.pushBoolean(false);
							luaState.setField(-2, "isError");
						}
						
						// Add provider
						luaState.pushString(PROVIDER_NAME);
						luaState.setField(-2, "provider");
						
						CoronaLua.dispatchEvent(luaState, LuaLoader.coronaListener, 0);
					}
					catch (Exception ex) {
						// A failure while building or dispatching one event is only printed, so
						// later events still go out.
						ex.printStackTrace();
					}
				}
			});	
		}
	}
	
	/**
	 * The three ad types share this delegate during load(). Events go out only while the placement
	 * still has a status entry, so a placement already removed by hide() sends none.
	 */
	private class CoronaRevmobCacheDelegate implements RmListener.Cache {
		String placementId = null;
		
		CoronaRevmobCacheDelegate(String placementId) {
			this.placementId = placementId;
		}
		
		@Override
		public void onRmAdNotReceived(final String message) {
			CoronaAdStatus status = (CoronaAdStatus)LuaLoader.revmobObjects.get(placementId);
			
			if (status != null) {
				Map<String, Object> coronaEvent = new HashMap<String, Object>();
				coronaEvent.put(EVENT_PHASE_KEY, PHASE_FAILED);
				coronaEvent.put(EVENT_TYPE_KEY, status.adType);
				coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
				coronaEvent.put("isError", true);
				coronaEvent.put("response", message);
				dispatchLuaEvent(coronaEvent);
			}
		}
		
		@Override
		public void onRmAdReceived() {
			CoronaAdStatus status = (CoronaAdStatus)LuaLoader.revmobObjects.get(placementId);
			
			if (status != null) {
				Map<String, Object> coronaEvent = new HashMap<String, Object>();
				coronaEvent.put(EVENT_PHASE_KEY, PHASE_LOADED);
				coronaEvent.put(EVENT_TYPE_KEY, status.adType);
				coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
				dispatchLuaEvent(coronaEvent);
				
				// The "request" beacon fires only after a successful cache, never after a failed
				// one.
				sendToBeacon("request", placementId);
			}
		}
	}
	
	private class CoronaRevmobRewardedDelegate implements RmListener.ShowRewardedVideo {
		String placementId = null;
		
		CoronaRevmobRewardedDelegate(String placementId) {
			this.placementId = placementId;
		}
		
		@Override
		public void onRmAdClicked() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_CLICKED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_REWARDEDVIDEO);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			dispatchLuaEvent(coronaEvent);
		}
		
		/**
		 * Empty on purpose: show() sends the displayed event for rewarded video before calling the
		 * SDK.
		 */
		@Override
		public void onRmAdDisplayed() {}
		
		@Override
		public void onRmAdDismissed() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_CLOSED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_REWARDEDVIDEO);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			dispatchLuaEvent(coronaEvent);
		}
		
		@Override
		public void onRmAdFailed(final String message) {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_FAILED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_REWARDEDVIDEO);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			coronaEvent.put("isError", true);
			coronaEvent.put("response", message);
			dispatchLuaEvent(coronaEvent);
		}
		
		@Override
		public void onRmRewardedVideoCompleted() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_REWARD);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_REWARDEDVIDEO);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			dispatchLuaEvent(coronaEvent);
		}
	}
	
	private class CoronaRevmobInterstitialDelegate implements RmListener.Show {
		String placementId = null;
		
		CoronaRevmobInterstitialDelegate(String placementId) {
			this.placementId = placementId;
		}
		
		/**
		 * Empty on purpose: show() sends the displayed event for interstitials before calling the
		 * SDK.
		 */
		@Override
		public void onRmAdDisplayed() {}
		
		@Override
		public void onRmAdDismissed() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_CLOSED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_INTERSTITIAL);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			dispatchLuaEvent(coronaEvent);
		}
		
		@Override
		public void onRmAdClicked() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_CLICKED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_INTERSTITIAL);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			dispatchLuaEvent(coronaEvent);
		}
		
		@Override
		public void onRmAdFailed(final String message) {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_FAILED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_INTERSTITIAL);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			coronaEvent.put("isError", true);
			coronaEvent.put("response", message);
			dispatchLuaEvent(coronaEvent);
		}
	}
	
	private class CoronaRevmobBannerDelegate implements RmListener.Get {
		String placementId = null;
		
		CoronaRevmobBannerDelegate(String placementId){
			this.placementId = placementId;
		}
		
		@Override
		public void onRmAdDismissed() {}
		
		@Override
		public void onRmAdClicked() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_CLICKED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_BANNER);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			dispatchLuaEvent(coronaEvent);
		}
		
		@Override
		public void onRmAdDisplayed() {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_DISPLAYED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_BANNER);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			dispatchLuaEvent(coronaEvent);
		}
		
		@Override
		public void onRmAdFailed(final String message) {
			Map<String, Object> coronaEvent = new HashMap<String, Object>();
			coronaEvent.put(EVENT_PHASE_KEY, PHASE_FAILED);
			coronaEvent.put(EVENT_TYPE_KEY, TYPE_BANNER);
			coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
			coronaEvent.put("isError", true);
			coronaEvent.put("response", message);
			dispatchLuaEvent(coronaEvent);
		}
	}
	
	/**
	 * The beacon send is posted to the UI thread. When there is no activity, nothing is sent.
	 */
	private void sendToBeacon(final String eventType, final String placementID) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if (coronaActivity != null) {
			coronaActivity.runOnUiThread(new Runnable() {
				public void run() {
					BeaconListener beaconListener = new BeaconListener();
					CoronaBeacon.sendDeviceDataToBeacon(LuaLoader.coronaRuntimeTaskDispatcher, PLUGIN_NAME, PLUGIN_VERSION, eventType, placementID, beaconListener);
				}
			});
		}
	}
	
	// [Lua] revmob.init(listener, options)
	private class Init implements NamedJavaFunction
	{
		
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main thread.
		 * @param luaState Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			// Set before any check so the errors below name this call.
			LuaLoader.functionSignature = "revmob.init(listener, options)";
			
			//One init only
			if (LuaLoader.coronaListener != -1) {
				logMsg(WARNING_MSG, "init() should only be called once");
				return 0;
			}
			
			int nargs = luaState.getTop();
			if (nargs != 2) {
				logMsg(ERROR_MSG, "Expected 2 arguments, got " + nargs);
				return 0;
			}
			
			String applicationId = null;
			
			if (!CoronaLua.isListener(luaState, 1, PROVIDER_NAME)) {
				logMsg(ERROR_MSG, "listener expected, got: " + luaState.typeName(1));
				return 0;
			}
			
			if (luaState.type(2) == LuaType.TABLE) {
				// Standard Lua table walk. Nil is the first key; next() pushes a key and its
				// value, and the value must be popped so the key is on top for the next step. Any
				// unknown key aborts the whole call.
				luaState.pushNil();
				while (luaState.next(2)) {
					String key = luaState.toString(-2);
					
					if (key.equals("appId")) {
						if (luaState.type(-1) == LuaType.STRING) {
							applicationId = luaState.toString(-1);
							luaState.pop(1);
						}
						else {
							logMsg(ERROR_MSG, "appId (string) expected, got: " + luaState.typeName(-1));
							return 0;
						}
					}
					else {
						logMsg(ERROR_MSG, "Invalid option '" + key + "'");
						return 0;
					}
				}
				
				if (applicationId == null) {
					logMsg(ERROR_MSG, "options.appId required");
					return 0;
				}
			}
			else {
				logMsg(ERROR_MSG, "options table expected, got " + luaState.typeName(2));
				return 0;
			}
			
			// The reference keeps the Lua listener alive until onExiting deletes it. It is taken only
			// once the options pass, so an init refused above can be called again.
			LuaLoader.coronaListener = CoronaLua.newRef(luaState, 1);
			
			// Copied into a final local so the UI-thread runnable can use it.
			final String appIdValue = applicationId;
			
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			
			if (coronaActivity != null) {
				// Rm.init and the init event run on the UI thread. With no activity neither
				// happens, though the listener reference is already stored.
				coronaActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Rm.init(coronaActivity, appIdValue);
						
						Map<String, Object> coronaEvent = new HashMap<String, Object>();
						coronaEvent.put(EVENT_PHASE_KEY, PHASE_INIT);
						dispatchLuaEvent(coronaEvent);
					}
				});
			}
			
			// The version is logged whenever the options pass, whether or not an activity exists.
			Log.i(CORONA_TAG, PLUGIN_NAME + ": " + PLUGIN_VERSION);
			
			return 0;
		}
	}
	
	// [Lua] setUserDetails(options)
	private class SetUserDetails implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "setUserDetails";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main thread.
		 * @param luaState Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			LuaLoader.functionSignature = "revmob.setUserDetails(options)";
			
			if(! isSDKInitialized()) {
				return 0;
			}
			
			int nargs = luaState.getTop();
			if (nargs != 1) {
				logMsg(ERROR_MSG, "Expected 1 argument, got " + nargs);
				return 0;
			}
			
			String gender = null;
			
			double userAgeRangeMin = NO_DATA;
			double userAgeRangeMax = NO_DATA;
			
			double userBirthdayYear = NO_DATA;
			double userBirthdayMonth = NO_DATA;
			double userBirthdayDay = NO_DATA;
			
			ArrayList<String> userInterests = new ArrayList<String>();
			
			if (luaState.type(1) == LuaType.TABLE) {
				luaState.pushNil();
				while (luaState.next(1)) {
					String key = luaState.toString(-2);
					
					if (key.equals("gender")) {
						if (luaState.type(-1) == LuaType.STRING) {
							gender = luaState.toString(-1);
						}
						else {
							logMsg(ERROR_MSG, "gender (string) expected, got: " + luaState.typeName(-1));
							return 0;
						}
					}
					else if (key.equals("userAgeRange")) {
						if (luaState.type(-1) == LuaType.TABLE) {
							luaState.pushNil();
							// The inner table is now at -2, under the nil key just pushed, so
							// next(-2) walks userAgeRange.
							while (luaState.next(-2)) {
								String ageKey = luaState.toString(-2);
								
								if (ageKey.equals("min")) {
									if (luaState.type(-1) == LuaType.NUMBER) {
										userAgeRangeMin = luaState.toNumber(-1);
									}
									else {
										logMsg(ERROR_MSG, "userAgeRange.min (number) expected, got: " + luaState.typeName(-1));
										return 0;
									}
								}
								else if (ageKey.equals("max")) {
									if (luaState.type(-1) == LuaType.NUMBER) {
										userAgeRangeMax = luaState.toNumber(-1);
									}
									else {
										logMsg(ERROR_MSG, "userAgeRange.max (number) expected, got: " + luaState.typeName(-1));
										return 0;
									}
								}
								else {
									logMsg(ERROR_MSG, "Invalid option '" + ageKey + "'");
									return 0;
								}
								
								// Pops the inner value, leaving the inner key on top for next().
								luaState.pop(1);
							}
						}
						else {
							logMsg(ERROR_MSG, "userAgeRange (table) expected, got " + luaState.typeName(-1));
							return 0;
						}
					}
					else if (key.equals("userBirthday")) {
						if (luaState.type(-1) == LuaType.TABLE) {
							luaState.pushNil();
							while (luaState.next(-2)) {
								String birthdayKey = luaState.toString(-2);
								
								if (birthdayKey.equals("year")) {
									if (luaState.type(-1) == LuaType.NUMBER) {
										userBirthdayYear = luaState.toNumber(-1);
									}
									else {
										logMsg(ERROR_MSG, "userBirthday.year (number) expected, got: " + luaState.typeName(-1));
										return 0;
									}
								}
								else if (birthdayKey.equals("month")) {
									if (luaState.type(-1) == LuaType.NUMBER) {
										userBirthdayMonth = luaState.toNumber(-1);
									}
									else {
										logMsg(ERROR_MSG, "userBirthday.month (number) expected, got: " + luaState.typeName(-1));
										return 0;
									}
								}
								else if (birthdayKey.equals("day")) {
									if (luaState.type(-1) == LuaType.NUMBER) {
										userBirthdayDay = luaState.toNumber(-1);
									}
									else {
										logMsg(ERROR_MSG, "userBirthday.day (number) expected, got: " + luaState.typeName(-1));
										return 0;
									}
								}
								else {
									logMsg(ERROR_MSG, "Invalid option '" + birthdayKey + "'");
									return 0;
								}
								
								luaState.pop(1);
							}
						}
						else {
							logMsg(ERROR_MSG, "userBirthday (table) expected, got " + luaState.typeName(-1));
							return 0;
						}
					}
					else if (key.equals("userInterests")) {
						if (luaState.type(-1) == LuaType.TABLE) {
							// length() reads only the sequence part of the table. A table with no
							// sequence part counts as empty and is rejected below.
							int numInterests = luaState.length(-1);
							
							if (numInterests > 0) {
								//Array
								for(int i = 1; i <= numInterests; i++) {
									// rawGet reads the element without invoking metamethods and
									// pushes it above the table.
									luaState.rawGet(-1, i);  // key = 1 reference Lua arrays starting at 1
									
									if (luaState.type(-1) == LuaType.STRING) {
										userInterests.add(luaState.toString(-1));
									}
									else {
										logMsg(ERROR_MSG, "userInterests[" + i + "] (string) expected, got: " + luaState.typeName(-1));
										return 0;
									}
									
									luaState.pop(1);
								}
							}
							else {
								logMsg(ERROR_MSG, "userInterests table cannot be empty");
								return 0;
							}
						}
						else {
							logMsg(ERROR_MSG, "userInterests (table) expected, got: " + luaState.typeName(-1));
							return 0;
						}
					}
					else {
						logMsg(ERROR_MSG, "Invalid option '" + key + "'");
						return 0;
					}
					
					// Pops the option value; the key stays on top for the outer next(1).
					luaState.pop(1);
				}
				
				// Gender is checked only after the whole table has been read, so an invalid gender
				// aborts before any Rm setter runs.
				if (gender != null) {
					if (!LuaLoader.validGenders.contains(gender)) {
						logMsg(ERROR_MSG, "Invalid gender '" + gender + "'");
						return 0;
					}
					
					Rm.setUserGender(gender.equals(GENDER_FEMALE) ? Rm.RMUserGender.FEMALE : Rm.RMUserGender.MALE);
				}
				
				if (userAgeRangeMin != NO_DATA) {
					// The cast truncates toward zero; for example, 25.9 becomes 25.
					Rm.setUserAgeRangeMin((int)userAgeRangeMin);
				}
				
				if (userAgeRangeMax != NO_DATA) {
					Rm.setUserAgeRangeMax((int)userAgeRangeMax);
				}
				
				//If a single value is set for the birthday, then all values must be set
				if ((userBirthdayYear != NO_DATA) || (userBirthdayMonth != NO_DATA) || (userBirthdayDay != NO_DATA)) {
					// All three parts must be present. One or two alone are rejected rather than
					// partly applied.
					if ((userBirthdayYear != NO_DATA) && 
						(userBirthdayMonth != NO_DATA) && 
						(userBirthdayDay != NO_DATA)) {
						GregorianCalendar birthday = new GregorianCalendar((int)userBirthdayYear, (int)userBirthdayMonth - 1, (int)userBirthdayDay);
						Rm.setUserBirthday(birthday);
					}
					else {
						// By the time this error returns, gender and the age range have already
						// been passed to Rm.
						logMsg(ERROR_MSG, 
						"Invalid birthday year=" + (int)userBirthdayYear +
						" month=" + (int)userBirthdayMonth + 
						" day=" + (int)userBirthdayDay);
						
						return 0;
					}
				}
				
				// Size 0 here means the option was absent, since an empty userInterests table is
				// rejected above.
				if (userInterests.size() > 0) {
					Rm.setUserInterests(userInterests);
				}
			}
			else {
				logMsg(ERROR_MSG, "options table expected, got " + luaState.typeName(1));
				return 0;
			}
			
			return 0;
		}
	}
	
	// [Lua] load(adUnitType, placementId)
	private class Load implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "load";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main thread.
		 * @param luaState Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			LuaLoader.functionSignature = "revmob.load(adUnitType, placementId)";
			
			if(! isSDKInitialized()) {
				return 0;
			}
			
			int nargs = luaState.getTop();
			if (nargs != 2) {
				logMsg(ERROR_MSG, "Expected 2 arguments, got " + nargs);
				return 0;
			}
			
			String adUnitType = null;
			String placementId = null;
			
			if (luaState.type(1) == LuaType.STRING) {
				adUnitType = luaState.toString(1);
			}
			else {
				logMsg(ERROR_MSG, "adUnitType expected (string), got " + luaState.typeName(1));
				return 0;
			}
			
			if (luaState.type(2) == LuaType.STRING) {
				placementId = luaState.toString(2);
			}
			else {
				logMsg(ERROR_MSG, "placementId expected (string), got " + luaState.typeName(2));
				return 0;
			}
			
			//Validate add type
			if (!LuaLoader.validAdTypes.contains(adUnitType))  {
				logMsg(ERROR_MSG, "Invalid adUnitType '" + adUnitType + "'");
				return 0;
			}
			
			CoronaAdStatus status = null;
			
			// The status entry goes into the map before the cache call, so the cache delegate
			// finds it even if the SDK answers at once. Loading again replaces any earlier entry
			// for the same placementId, including a shown banner's ad reference. A placement may
			// also change type between loads.
			if (adUnitType.equals(TYPE_BANNER)) {
				status = new CoronaAdStatus(TYPE_BANNER);
				LuaLoader.revmobObjects.put(placementId, status);
				Rm.cacheBanner(placementId, new CoronaRevmobCacheDelegate(placementId));
			}
			else if (adUnitType.equals(TYPE_INTERSTITIAL)) {
				status = new CoronaAdStatus(TYPE_INTERSTITIAL);
				LuaLoader.revmobObjects.put(placementId, status);
				Rm.cacheInterstitial(placementId, new CoronaRevmobCacheDelegate(placementId));
			}
			else if (adUnitType.equals(TYPE_REWARDEDVIDEO)) {
				status = new CoronaAdStatus(TYPE_REWARDEDVIDEO);
				LuaLoader.revmobObjects.put(placementId, status);
				Rm.cacheRewardedVideo(placementId, new CoronaRevmobCacheDelegate(placementId));
			}
			
			return 0;
		}
	}
	
	// [Lua] isLoaded(placementId)
	private class IsLoaded implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "isLoaded";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main thread.
		 * @param luaState Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			LuaLoader.functionSignature = "revmob.isLoaded(placementId)";
			
			if(! isSDKInitialized()) {
				return 0;
			}
			
			int nargs = luaState.getTop();
			if (nargs != 1) {
				logMsg(ERROR_MSG, "Expected 1 argument, got " + nargs);
				return 0;
			}
			
			String placementId = null;
			if (luaState.type(1) == LuaType.STRING) {
				placementId = luaState.toString(1);
			}
			else {
				logMsg(ERROR_MSG, "placementId expected (string), got " + luaState.typeName(1));
				return 0;
			}
			
			// An unknown placement returns false without logging anything.
			boolean isLoaded = false;
			
			CoronaAdStatus status = (CoronaAdStatus)LuaLoader.revmobObjects.get(placementId);
			if (status != null) {
				if (status.adType.equals(TYPE_BANNER)) {
					isLoaded = Rm.isBannerLoaded(placementId);
				}
				else if (status.adType.equals(TYPE_INTERSTITIAL)) {
					isLoaded = Rm.isInterstitialLoaded(placementId);
				}
				else if (status.adType.equals(TYPE_REWARDEDVIDEO)) {
					isLoaded = Rm.isRewardedVideoLoaded(placementId);
				}
			}
			
			luaState.pushBoolean(isLoaded);
			
			return 1;
		}
	}
	
	// [Lua] show(placementId, options)
	private class Show implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "show";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main thread.
		 * @param luaState Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			LuaLoader.functionSignature = "revmob.show(placementId [, options])";
			
			if(! isSDKInitialized()) {
				return 0;
			}
			
			int nargs = luaState.getTop();
			if ((nargs < 1) || (nargs > 2)) {
				logMsg(ERROR_MSG, "Expected 1 or 2 arguments, got " + nargs);
				return 0;
			}
			
			String alignment = null;
			
			final String placementId;
			if (luaState.type(1) == LuaType.STRING) {
				placementId = luaState.toString(1);
			}
			else {
				logMsg(ERROR_MSG, "placementId expected (string), got " + luaState.typeName(1));
				return 0;
			}
			
			// An explicit nil second argument is treated the same as passing no options.
			if (!luaState.isNoneOrNil(2)) {
				if (luaState.type(2) == LuaType.TABLE) {
					luaState.pushNil();
					while (luaState.next(2)) {
						String key = luaState.toString(-2);
						
						if (key.equals("yAlign")) {
							if (luaState.type(-1) == LuaType.STRING) {
								alignment = luaState.toString(-1);
							}
							else {
								logMsg(ERROR_MSG, "options.yAlign (string) expected, got: " + luaState.typeName(-1));
								return 0;
							}
						}
						else {
							logMsg(ERROR_MSG, "Invalid option '" + key + "'");
							return 0;
						}
						
						luaState.pop(1);
					}
				}
				else {
					logMsg(ERROR_MSG, "options table expected, got " + luaState.typeName(2));
					return 0;
				}
			}
			
			final String fYAlign = alignment;
			
			//Validate option
			if (fYAlign != null && !LuaLoader.validBannerAlignments.contains(fYAlign))  {
				logMsg(ERROR_MSG, "Invalid banner alignment '" + fYAlign + "'");
				return 0;
			}
			
			// Show requires an earlier load(). Whether the ad is actually cached is checked again
			// on the UI thread before it is shown.
			CoronaAdStatus status = (CoronaAdStatus)LuaLoader.revmobObjects.get(placementId);
			if (status == null) {
				logMsg(ERROR_MSG, "placementId '" + placementId + "' not loaded");
				return 0;
			}
			
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			
			if (coronaActivity != null) {
				coronaActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (status.adType.equals(TYPE_BANNER)) {
							if (!Rm.isBannerLoaded(placementId)) {
								logMsg(ERROR_MSG, "Banner not loaded for placement '" + placementId + "'");
								return;
							}
							
							// Ratio between Corona and Android y coordinates
							Point origin = coronaActivity.convertCoronaPointToAndroidPoint(0, 0);
							// Two Corona points 1000 units apart give the Android pixels per
							// Corona unit on the y axis. For example, origin.y 0 and opposite.y
							// 2000 give a ratio of 2.0.
							Point opposite = coronaActivity.convertCoronaPointToAndroidPoint(1000, 1000);
							// The map holds two kinds of value: CoronaAdStatus entries keyed by
							// placementId, and this Double ratio under Y_RATIO_KEY. The branch
							// below reads the ratio back.
							LuaLoader.revmobObjects.put(Y_RATIO_KEY, ((opposite.y - origin.y) / 1000.0));
							
							RMBannerView bannerView = (RMBannerView)Rm.getBanner(coronaActivity, placementId, new CoronaRevmobBannerDelegate(placementId));
							// A banner shown again replaces the one on screen, which hide() could no longer reach.
							if (status.ad != null) {
								coronaActivity.getOverlayView().removeView(status.ad);
							}
							status.ad = bannerView;
							
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							
							
							// With yAlign given, the banner sits centred at the top unless
							// "bottom" was asked for.
							if (fYAlign != null) {
								layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
								
								if (fYAlign.equals(ALIGN_BOTTOM)) {
									layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
								}
							}
							else {
								double yPosition = 0.0 * (Double)revmobObjects.get(Y_RATIO_KEY);
								yPosition = Math.ceil(yPosition);
								WindowManager windowManager = coronaActivity.getWindowManager();
								Display display = windowManager.getDefaultDisplay();
								Point size = new Point();
								// getSize gives the size in the current orientation, so size.y is the height either way.
								display.getSize(size);
								int screenHeight = size.y;
								
								// A non-negative y is a distance from the top and a negative y a
								// distance from the bottom. A banner that would run off the screen
								// is moved to the opposite edge.
								if (yPosition >= 0.0) { // Top
									if ((yPosition + bannerView.getHeight()) > screenHeight) {
										logMsg(WARNING_MSG, "Banner y position off screen. Adjusting position.");
										layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
									}
									else {
										layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
										layoutParams.topMargin = (int) yPosition;
									}
								}
								else { // Bottom
									if ((screenHeight - bannerView.getHeight() + yPosition) < 0.0) {
										logMsg(WARNING_MSG, "Banner y position off screen. Adjusting position.");
										layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
									}
									else {
										layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
										layoutParams.bottomMargin = Math.abs((int) yPosition);
									}
								}
							}
							
							// The banner is added to Corona's overlay view, then made visible and
							// raised above the other overlay children.
							coronaActivity.getOverlayView().addView(bannerView, layoutParams);
							bannerView.setVisibility(View.VISIBLE);
							bannerView.bringToFront();
							
							// The impression beacon is sent only after the banner is attached.
							sendToBeacon("impression", placementId);
						}
						else if (status.adType.equals(TYPE_INTERSTITIAL)) {
							if (!Rm.isInterstitialLoaded(placementId)) {
								logMsg(ERROR_MSG, "Interstital not loaded for placement '" + placementId + "'");
								return;
							}
							
							// The displayed event is sent here, before the show call, because the
							// delegate's onRmAdDisplayed is empty.
							Map<String, Object> coronaEvent = new HashMap<String, Object>();
							coronaEvent.put(EVENT_PHASE_KEY, PHASE_DISPLAYED);
							coronaEvent.put(EVENT_TYPE_KEY, TYPE_INTERSTITIAL);
							coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
							dispatchLuaEvent(coronaEvent);
							
							sendToBeacon("impression", placementId);
							Rm.showInterstitial(coronaActivity, placementId, new CoronaRevmobInterstitialDelegate(placementId));
						}
						else if (status.adType.equals(TYPE_REWARDEDVIDEO)) {
							if (!Rm.isRewardedVideoLoaded(placementId)) {
								logMsg(ERROR_MSG, "Rewarded video not loaded for placement '" + placementId + "'");
								return;
							}
							
							Map<String, Object> coronaEvent = new HashMap<String, Object>();
							coronaEvent.put(EVENT_PHASE_KEY, PHASE_DISPLAYED);
							coronaEvent.put(EVENT_TYPE_KEY, TYPE_REWARDEDVIDEO);
							coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
							dispatchLuaEvent(coronaEvent);
							
							sendToBeacon("impression", placementId);
							Rm.showRewardedVideo(coronaActivity, placementId, new CoronaRevmobRewardedDelegate(placementId));
						}
					}
				});
			}
			
			return 0;
		}
	}
	
	// [Lua] hide(placementId)
	private class Hide implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "hide";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main thread.
		 * @param luaState Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			LuaLoader.functionSignature = "revmob.hide(placementId)";
			
			if(! isSDKInitialized()) {
				return 0;
			}
			
			int nargs = luaState.getTop();
			if (nargs != 1) {
				logMsg(ERROR_MSG, "Expected 1 argument, got " + nargs);
				return 0;
			}
			
			final String placementId;
			if (luaState.type(1) == LuaType.STRING) {
				placementId = luaState.toString(1);
			}
			else {
				logMsg(ERROR_MSG, "placementId expected (string), got " + luaState.typeName(1));
				return 0;
			}
			
			CoronaAdStatus status = (CoronaAdStatus)LuaLoader.revmobObjects.get(placementId);
			if (status == null) {
				logMsg(ERROR_MSG, "placementId '" + placementId + "' not loaded");
				return 0;
			}
			
			// Only banners have a view to remove. Interstitial and rewarded entries are left
			// untouched.
			if (!status.adType.equals(TYPE_BANNER)) {
				logMsg(ERROR_MSG, "Only banners can be hidden, placementId '" + placementId + "' is of type '" + status.adType + "'");
				return 0;
			}
			
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			
			if (coronaActivity != null) {
				coronaActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// ad is set only after show() has attached a banner. Hiding a banner that
						// was loaded but never shown does nothing and keeps its entry.
						if (status.ad != null) {
							RMBannerView ad = status.ad;
							
							coronaActivity.getOverlayView().removeView(ad);
							ad.hide();
							ad.release();
							// Once the entry is removed, the placement must be loaded again before
							// show() accepts it or isLoaded() can report true.
							LuaLoader.revmobObjects.remove(placementId);
							
							Map<String, Object> coronaEvent = new HashMap<String, Object>();
							coronaEvent.put(EVENT_PHASE_KEY, PHASE_HIDDEN);
							coronaEvent.put(EVENT_TYPE_KEY, TYPE_BANNER);
							coronaEvent.put(EVENT_PLACEMENT_KEY, placementId);
							dispatchLuaEvent(coronaEvent);
						}
					}
				});
			}
			
			return 0;
		}
	}
	
	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 * @param luaState Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState luaState) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new Init(),
			new SetUserDetails(),
			new Load(),
			new IsLoaded(),
			new Show(),
			new Hide()
		};
		// require() passes the module name as the first argument. register() leaves the library
		// table on the stack, and that table is the single value returned.
		String libName = luaState.toString(1);
		luaState.register(libName, luaFunctions);
		
		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}
}
