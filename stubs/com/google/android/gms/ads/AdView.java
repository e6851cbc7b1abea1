// Stand-in for the Google Mobile Ads banner view: ad services are not rebuilt here, so this view
// takes the calls that PopMenu makes and serves no ad (its listener never hears onAdLoaded). It
// measures as the BANNER size that PopMenu asks for, 320 x 50 dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float dp = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * dp), widthMeasureSpec),
				resolveSize((int) (50 * dp), heightMeasureSpec));
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
