// Stand-in for the Google Mobile Ads banner view: ad services are not rebuilt here, so this view
// takes the calls that PopMenu makes and serves no ad (its listener never hears onAdLoaded).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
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
