// Stand-in for AdMob (com.google.ads), an ad service that is not rebuilt here: the banner size.
package com.google.ads;

public class AdSize {
	/**
	 * No dimensions here, unlike AdMob's BANNER, which is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
