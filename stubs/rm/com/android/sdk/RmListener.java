// Stand-in for the ad service's SDK (not the real SDK): the callbacks it makes.
package rm.com.android.sdk;

public interface RmListener {
	interface Cache {
		void onRmAdReceived();
		void onRmAdNotReceived(String message);
	}

	interface Show {
		void onRmAdDisplayed();
		void onRmAdDismissed();
		void onRmAdClicked();
		void onRmAdFailed(String message);
	}

	interface ShowRewardedVideo extends Show {
		void onRmRewardedVideoCompleted();
	}

	interface Get extends Show {
	}
}
