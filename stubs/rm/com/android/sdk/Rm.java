// Stand-in for the ad service's SDK (not the real SDK): it serves no ads. A cache marks the
// placement loaded for its kind at once, a shown full-screen ad closes at once, and the user's
// details are only logged.
package rm.com.android.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rm.com.android.sdk.ads.banner.RMBannerView;

public class Rm {
	private static final String TAG = "Rm";

	public enum RMUserGender { MALE, FEMALE }

	static String appId;
	static final Set<String> banners = new HashSet<String>();
	static final Set<String> interstitials = new HashSet<String>();
	static final Set<String> rewardedVideos = new HashSet<String>();

	public static void init(Activity activity, String appId) {
		Rm.appId = appId;
		Log.i(TAG, "init appId=" + appId);
	}

	private static void cache(Set<String> loaded, String placementId, RmListener.Cache listener) {
		if (appId == null) {
			listener.onRmAdNotReceived("Rm is not initialised");
		}
		else if (placementId == null || placementId.isEmpty()) {
			listener.onRmAdNotReceived("Invalid placement id");
		}
		else {
			loaded.add(placementId);
			listener.onRmAdReceived();
		}
	}

	public static void cacheBanner(String placementId, RmListener.Cache listener) {
		cache(banners, placementId, listener);
	}

	public static void cacheInterstitial(String placementId, RmListener.Cache listener) {
		cache(interstitials, placementId, listener);
	}

	public static void cacheRewardedVideo(String placementId, RmListener.Cache listener) {
		cache(rewardedVideos, placementId, listener);
	}

	public static boolean isBannerLoaded(String placementId) {
		return banners.contains(placementId);
	}

	public static boolean isInterstitialLoaded(String placementId) {
		return interstitials.contains(placementId);
	}

	public static boolean isRewardedVideoLoaded(String placementId) {
		return rewardedVideos.contains(placementId);
	}

	public static RMBannerView getBanner(Activity activity, String placementId, RmListener.Get listener) {
		return new RMBannerView(activity, placementId, listener);
	}

	/** Called by a released banner: its placement must be cached again. */
	public static void bannerReleased(String placementId) {
		banners.remove(placementId);
	}

	public static void showInterstitial(Activity activity, String placementId, RmListener.Show listener) {
		interstitials.remove(placementId);
		listener.onRmAdDisplayed();
		listener.onRmAdDismissed();
	}

	public static void showRewardedVideo(Activity activity, String placementId, RmListener.ShowRewardedVideo listener) {
		rewardedVideos.remove(placementId);
		listener.onRmAdDisplayed();
		listener.onRmRewardedVideoCompleted();
		listener.onRmAdDismissed();
	}

	public static void setUserGender(RMUserGender gender) {
		Log.i(TAG, "user gender " + gender);
	}

	public static void setUserAgeRangeMin(int min) {
		Log.i(TAG, "user age min " + min);
	}

	public static void setUserAgeRangeMax(int max) {
		Log.i(TAG, "user age max " + max);
	}

	public static void setUserBirthday(GregorianCalendar birthday) {
		Log.i(TAG, "user birthday " + birthday.getTime());
	}

	public static void setUserInterests(List<String> interests) {
		Log.i(TAG, "user interests " + interests);
	}
}
