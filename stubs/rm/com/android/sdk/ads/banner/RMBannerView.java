// Stand-in for the ad service's SDK (not the real SDK): a banner that is a plain solid view of
// banner size. It reports being displayed once attached to a window, and clicks.
package rm.com.android.sdk.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;

public class RMBannerView extends View {
	private final String placementId;
	private RmListener.Get listener;

	public RMBannerView(Context context, String placementId, RmListener.Get listener) {
		super(context);
		this.placementId = placementId;
		this.listener = listener;
		setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (RMBannerView.this.listener != null) {
					RMBannerView.this.listener.onRmAdClicked();
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (320 * density), (int) (50 * density));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) {
			listener.onRmAdDisplayed();
		}
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void release() {
		listener = null;
		Rm.bannerReleased(placementId);
	}
}
