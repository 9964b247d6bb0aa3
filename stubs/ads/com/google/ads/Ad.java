// Stand-in for the ad service's Ad: only what FaceSwap calls. It serves no ad and reaches no network.
package com.google.ads;

public interface Ad {
	void loadAd(AdRequest request);

	void stopLoading();
}
