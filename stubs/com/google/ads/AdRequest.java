// Stand-in for the AdMob SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }
}
