// Stand-in for the AdMob SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.google.ads;

public final class AdSize {
	public static final AdSize b = new AdSize(320, 50);

	public final int width;
	public final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
